package eu.galriro.check.framework.preprocessor.swift;

/** Thrown when a Swift compilation condition cannot be evaluated. */
class EvaluationException extends Exception {

	/**
	 * The exception is Serializable, so a fixed UID keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	EvaluationException(String message) {
		super(message);
	}

	/** Constructor. */
	EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
