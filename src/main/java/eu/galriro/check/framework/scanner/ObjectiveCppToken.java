/*
 * Token whose language is always Objective-C++; all state and accessors come from Token, and
 * newToken lets callers create another token of this same class.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of Objective-C++.
 */
public class ObjectiveCppToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ObjectiveCppToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.OBJECTIVE_CPP;
	}

	@Override
	public ObjectiveCppToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The int offset widens to the long the constructor takes.
		return new ObjectiveCppToken(type, offset, lineNumber, text, originId);
	}
}
