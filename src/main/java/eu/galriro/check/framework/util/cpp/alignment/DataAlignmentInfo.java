package eu.galriro.check.framework.util.cpp.alignment;

/**
 * Size and alignment in bytes of a data member or type; -1 marks an unknown value.
 */
public class DataAlignmentInfo {

	/** The name of the member or type. */
	private final String name;

	/** The size in bytes, -1 if unknown. */
	private final int size;

	/** The alignment in bytes, -1 if unknown. */
	private final int alignment;

	/** Constructor. */
	public DataAlignmentInfo(String name, int size, int alignment) {
		this.name = name;
		this.size = size;
		this.alignment = alignment;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #size */
	public int getSize() {
		return size;
	}

	/** @see #alignment */
	public int getAlignment() {
		return alignment;
	}

	/** Returns whether the alignment is known. */
	public boolean hasKnownAlignment() {
		// Zero also counts as unknown, not only -1. The size has no such check, so a size of 0 is
		// still a valid size.
		return alignment > 0;
	}
}
