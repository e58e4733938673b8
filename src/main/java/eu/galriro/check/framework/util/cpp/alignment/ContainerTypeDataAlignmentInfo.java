package eu.galriro.check.framework.util.cpp.alignment;

import java.util.List;

/**
 * Alignment information of a struct, class or union: its members, its padding and its attributes.
 */
public class ContainerTypeDataAlignmentInfo extends DataAlignmentInfo {

	/** The instance data members, in source order. */
	private final List<DataAlignmentInfo> members;

	/** The total padding in bytes, -1 if unknown. */
	private final int padding;

	/** Whether the type has the {@code packed} attribute. */
	private final boolean packed;

	/** Whether an {@code aligned} attribute sets the alignment. */
	private final boolean alignedByAttribute;

	/** Constructor. */
	public ContainerTypeDataAlignmentInfo(String name, int size, int alignment, List<DataAlignmentInfo> members,
			int padding, boolean packed, boolean alignedByAttribute) {
		super(name, size, alignment);
		// Copied, so the member list cannot change after construction; null entries are rejected.
		this.members = List.copyOf(members);
		this.padding = padding;
		// Packed and aligned-by-attribute are recorded independently and may both be true.
		this.packed = packed;
		this.alignedByAttribute = alignedByAttribute;
	}

	/** @see #members */
	public List<DataAlignmentInfo> getMembers() {
		return members;
	}

	/** @see #padding */
	public int getPadding() {
		return padding;
	}

	/** @see #packed */
	public boolean isPacked() {
		return packed;
	}

	/** @see #alignedByAttribute */
	public boolean isAlignedByAttribute() {
		return alignedByAttribute;
	}
}
