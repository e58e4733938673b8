package eu.galriro.check.framework.scanner;

/**
 * Token of a language without a token class of its own; it holds its language.
 */
public class LanguageToken extends Token {

	private static final long serialVersionUID = 1L;

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	public LanguageToken(ELanguage language, ETokenType type, long offset, int lineNumber, String text,
			String originId) {
		super(type, offset, lineNumber, text, originId);
		this.language = language;
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public LanguageToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The copy keeps this token's language, so tokens derived from it report the same
		// language.
		return new LanguageToken(language, type, offset, lineNumber, text, originId);
	}
}
