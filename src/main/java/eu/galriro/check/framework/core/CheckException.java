package eu.galriro.check.framework.core;

/**
 * Thrown when a check cannot be loaded or fails while it runs.
 */
public class CheckException extends Exception {

	/**
	 * Exceptions are Serializable; the fixed id keeps the serial form stable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
