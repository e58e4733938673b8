package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for the toy language, a small C-like language; it yields {@link ToyToken}s.
 */
public class ToyScanner extends LexerBase<ToyToken> {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike().literals("true false", "null").kw("""
			class else for function if new return this var while
			""");

	/** The origin id. */
	private final @Nullable String originId;

	/** Constructor. */
	public ToyScanner(Reader reader, @Nullable String originId) {
		// All instances share the one static SYNTAX.
		super(reader, SYNTAX);
		this.originId = originId;
	}

	@Override
	protected ToyToken token(ETokenType type, long offset, int lineNumber, String text) {
		// Every token carries the scanner's origin id, which may be null.
		return new ToyToken(type, offset, lineNumber, text, originId);
	}
}
