/*
 * Marks tokens of natural-language issue text; getLanguage returns a constant rather than a stored
 * field, so each instance carries only the base token data.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of natural-language issues.
 */
public class NLIssueToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public NLIssueToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.NL_ISSUES;
	}

	@Override
	public NLIssueToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The int offset widens to the long offset that the constructor takes.
		return new NLIssueToken(type, offset, lineNumber, text, originId);
	}
}
