package eu.galriro.check.matlab;

/** Thrown if Matlab action code cannot be parsed. */
public class MatlabActionParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The 1-based line of the error or -1 if unknown. */
	private final int line;

	/** The 1-based column of the error or -1 if unknown. */
	private final int column;

	/** Constructor for errors without position (e.g. at the end of input). */
	public MatlabActionParserException(String message) {
		this(message, -1, -1);
	}

	/** Constructor with the 1-based position of the error. */
	public MatlabActionParserException(String message, int line, int column) {
		super(message);
		this.line = line;
		this.column = column;
	}

	/** Returns the 1-based line of the error or -1 if unknown. */
	public int getLine() {
		return line;
	}

	/** Returns the 1-based column of the error or -1 if unknown. */
	public int getColumn() {
		return column;
	}
}
