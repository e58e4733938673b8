package eu.galriro.clang;

/**
 * The spelling location of a Clang source location: file name, 0-based character offset in the
 * file, 1-based line and column.
 */
public class ClangSpellingLocationProperties {

	/** The file name. */
	private final String file;

	/** The 1-based line. */
	private final int line;

	/** The 1-based column. */
	private final int column;

	/** The 0-based character offset. */
	private final int offset;

	/** Constructor. */
	public ClangSpellingLocationProperties(String file, int line, int column, int offset) {
		// ClangBinding passes a byte offset here for files whose content was not registered. So
		// offset is a character offset only for registered files.
		this.file = file;
		this.line = line;
		this.column = column;
		this.offset = offset;
	}

	/** @see #file */
	public String getFile() {
		return file;
	}

	/** @see #line */
	public int getLine() {
		return line;
	}

	/** @see #column */
	public int getColumn() {
		return column;
	}

	/** @see #offset */
	public int getOffset() {
		return offset;
	}
}
