/*
 * Token whose language is always Objective-C; all state and accessors come from Token, and
 * newToken builds a sibling token of the same class.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of Objective-C.
 */
public class ObjectiveCToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ObjectiveCToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.OBJECTIVE_C;
	}

	@Override
	public ObjectiveCToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The int offset widens to the long the constructor takes.
		return new ObjectiveCToken(type, offset, lineNumber, text, originId);
	}
}
