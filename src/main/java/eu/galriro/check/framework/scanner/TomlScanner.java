package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for TOML, creating its tokens with a {@link TokenFactory}. All four string forms are STRING_LITERALs
 * with their raw text, bare keys are IDENTIFIERs and `#` starts a comment.
 */
public class TomlScanner<T extends Token> extends LexerBase<T> {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = new LexicalSyntax()
			.ops("= EQ [ LBRACK ] RBRACK { LBRACE } RBRACE . DOT , COMMA : COLON + PLUS - MINUS").lineComments("#")
			.tripleQuotes().identifierCharacters("", "-").literals("true false", "nan")
			.quote('"', ETokenType.STRING_LITERAL, true, false, false)
			.quote('\'', ETokenType.STRING_LITERAL, false, false, false);

	/** The origin id. */
	private final @Nullable String originId;

	/** The token factory. */
	private final TokenFactory<T> tokenFactory;

	/** Constructor. */
	public TomlScanner(Reader reader, @Nullable String originId, TokenFactory<T> tokenFactory) {
		// All scanners share one SYNTAX. The extra '-' identifier character makes a bare key like
		// my-key one IDENTIFIER.
		super(reader, SYNTAX);
		this.originId = originId;
		this.tokenFactory = tokenFactory;
	}

	@Override
	protected T token(ETokenType type, long offset, int lineNumber, String text) {
		// The origin id may be null here, so every factory must accept a null originId.
		return tokenFactory.createToken(type, offset, lineNumber, text, originId);
	}

	/** Creates the tokens of a TOML scanner. */
	@FunctionalInterface
	public interface TokenFactory<T extends Token> {

		/** Creates a token. */
		T createToken(ETokenType type, long offset, int lineNumber, String text, String originId);
	}
}
