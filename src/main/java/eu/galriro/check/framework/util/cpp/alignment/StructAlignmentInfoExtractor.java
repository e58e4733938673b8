package eu.galriro.check.framework.util.cpp.alignment;

import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

/**
 * Lays out structs, classes and unions: members in order with padding before each (unless packed)
 * and trailing padding up to the type's alignment; a union is as large as its largest member.
 */
public class StructAlignmentInfoExtractor extends TypeEntityAlignmentInfoExtractor {

	/** The subtypes of the handled type entities. */
	private static final Set<String> SUBTYPES = Set.of("struct", "class", "union");

	@Override
	public boolean isApplicable(ShallowEntity entity) {
		// Only type entities of subtype struct, class or union apply; any other subtype is left to
		// other handling.
		return entity.getType() == EShallowEntityType.TYPE && SUBTYPES.contains(entity.getSubtype());
	}

	@Override
	protected ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity entity, List<DataAlignmentInfo> members,
			int alignment, boolean hasPackedAttribute, boolean hasAlignmentImposedByAttribute) {
		boolean isUnion = "union".equals(entity.getSubtype());
		int size = 0;
		int padding = 0;
		for (DataAlignmentInfo member : members) {
			// One member with unknown size or alignment makes the whole layout unknown. Size and
			// padding become -1, and the given alignment is kept.
			if (member.getSize() < 0 || !member.hasKnownAlignment()) {
				return createInfo(entity, -1, alignment, members, -1, hasPackedAttribute,
						hasAlignmentImposedByAttribute);
			}
			if (isUnion) {
				// Union members overlap, so no padding goes between them. Only trailing padding up
				// to the alignment applies.
				size = Math.max(size, member.getSize());
				continue;
			}
			// Packed members sit back to back, but trailing padding below is still added.
			if (!hasPackedAttribute) {
				int memberPadding = BinarySizeCheckUtils.calculatePadding(size, member.getAlignment());
				// Padding counts both into the running offset and into the reported total.
				padding += memberPadding;
				size += memberPadding;
			}
			size += member.getSize();
		}
		// With no members, the size is just the padding of offset 0. The trailing padding is also
		// part of the reported padding.
		int trailingPadding = BinarySizeCheckUtils.calculatePadding(size, alignment);
		return createInfo(entity, size + trailingPadding, alignment, members, padding + trailingPadding,
				hasPackedAttribute, hasAlignmentImposedByAttribute);
	}
}
