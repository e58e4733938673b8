package eu.galriro.check.framework.preprocessor.swift;

/** Thrown when a Swift conditional compilation block cannot be processed. */
class ProcessingException extends Exception {

	/**
	 * A fixed UID keeps the serialized form of this Serializable exception stable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	ProcessingException(String message) {
		super(message);
	}

	/** Constructor. */
	ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
