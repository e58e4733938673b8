package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Base of the scanners whose tokens are {@link LanguageToken}s of a fixed language.
 */
public abstract class LanguageScannerBase extends LexerBase<LanguageToken> {

	/** The language. */
	private final ELanguage language;

	/** The origin id. */
	private final @Nullable String originId;

	/** Constructor. */
	/* package */ LanguageScannerBase(Reader reader, @Nullable String originId, ELanguage language,
			LexicalSyntax syntax) {
		super(reader, syntax);
		this.language = language;
		this.originId = originId;
	}

	@Override
	protected LanguageToken token(ETokenType type, long offset, int lineNumber, String text) {
		// Every token gets this scanner's fixed language and origin id; the origin id may be null.
		return new LanguageToken(language, type, offset, lineNumber, text, originId);
	}
}
