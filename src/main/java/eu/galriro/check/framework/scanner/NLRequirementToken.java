/*
 * Marks tokens of natural-language requirement text; getLanguage returns a constant, and newToken
 * builds another token of this class, so copies keep that language.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of natural-language requirements.
 */
public class NLRequirementToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public NLRequirementToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.NL_REQUIREMENTS;
	}

	@Override
	public NLRequirementToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The int offset widens to the long offset that the constructor takes.
		return new NLRequirementToken(type, offset, lineNumber, text, originId);
	}
}
