/*
 * Marks tokens of natural-language test text, with the language fixed by getLanguage instead of
 * held in a field as LanguageToken does.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of natural-language tests.
 */
public class NLTestToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public NLTestToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.NL_TESTS;
	}

	@Override
	public NLTestToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// Derived tokens stay NLTestToken, so they still report the natural-language test
		// language.
		return new NLTestToken(type, offset, lineNumber, text, originId);
	}
}
