package eu.galriro.check.framework.preprocessor.swift.platformconditions;

/** Thrown when a Swift platform condition or its configuration value cannot be parsed. */
public class ParseException extends Exception {

	/**
	 * The exception is Serializable; this fixed UID keeps its serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ParseException(String message) {
		super(message);
	}

	/** Constructor. */
	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
