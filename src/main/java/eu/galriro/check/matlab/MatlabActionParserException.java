package eu.galriro.check.matlab;

/** Thrown if Matlab action code cannot be parsed. */
public class MatlabActionParserException extends Exception {

	/**
	 * A fixed serialVersionUID keeps the serialized form of this Serializable exception stable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor for errors without position (e.g. at the end of input). */
	public MatlabActionParserException(String message) {
		super(message);
	}

	/** Constructor with the 1-based position of the error, which the message already names. */
	public MatlabActionParserException(String message, int line, int column) {
		super(message);
	}
}
