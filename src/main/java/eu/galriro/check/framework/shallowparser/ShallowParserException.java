package eu.galriro.check.framework.shallowparser;

/** Thrown if a shallow parser cannot be created or cannot parse its input. */
public class ShallowParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ShallowParserException(String message, Throwable cause) {
		// Keeps the cause so the underlying failure stays in the stack trace.
		super(message, cause);
	}
}
