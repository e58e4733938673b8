package eu.galriro.check.framework.scanner;

import org.jspecify.annotations.Nullable;

/**
 * Scanner that yields only the EOF token, in the given language.
 */
public class EmptyTokenStreamScanner implements ILenientScanner {

	/** The language. */
	private final ELanguage language;

	/** The origin id. */
	private final @Nullable String originId;

	/** Constructor. */
	public EmptyTokenStreamScanner(ELanguage language, @Nullable String originId) {
		this.language = language;
		this.originId = originId;
	}

	@Override
	public IToken getNextToken() {
		return new LanguageToken(language, ETokenType.EOF, 0, 0, "", originId);
	}
}
