package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Class that exposes methods that may be used to make a list of all the related blocks grouped together.
 */
public class ConditionalBlockGroupExtractor {

	/**
	 * This function should take as parameter the root ShallowEntity of a file and it will generate a list of
	 * ConditionalBlockGroups with all the ones found in the whole file.
	 */
	public static List<ConditionalBlockGroupBase> findCorrespondingBlockGroups(ShallowEntity entity) throws CheckException {
		// A macro-expanded entity is skipped together with all its descendants.
		if (PreprocessorUtils.isEntityMacroExpanded(entity)) {
			return CollectionUtils.emptyList();
		}

		List<ConditionalBlockGroupBase> groupedBlocks = new ArrayList<ConditionalBlockGroupBase>();
		EConditionalType blockType = ConditionalBlockUtils.getBlockTypeFromEntity(entity);

		if (blockType != null) {
			switch (blockType) {
			case IF:
				groupedBlocks.add(createIfBlockGroup(entity));
				break;
			case SWITCH:
				groupedBlocks.add(createSwitchBlockGroup(entity));
				break;
			// else-if, else, case and default get no group of their own. They are collected by the
			// group of the if or switch before them.
			default:
				// do nothing
			}
		}

		// This is depth-first: the entity's own group comes before the groups of everything nested
		// in it.
		groupedBlocks.addAll(findCorrespondingBlockGroups(entity.getChildren()));

		return groupedBlocks;
	}

	/**
	 * This function will take as parameter a list of ShallowEntities that represents the children of a given
	 * ShallowEntity.
	 * If this list contains at least one if or switch conditional, it will generate a list with all the conditional
	 * block groups found, even in the case of nested conditionals inside the same list.
	 * Each entity of the list is checked itself and then its child entities are searched for nested conditionals.
	 */
	public static List<ConditionalBlockGroupBase> findCorrespondingBlockGroups(
			List<ShallowEntity> entities) throws CheckException {

		List<ConditionalBlockGroupBase> groupedBlocks = new ArrayList<ConditionalBlockGroupBase>();

		if (entities.isEmpty()) {
			return groupedBlocks;
		}

		ShallowEntity parent = entities.get(0).getParent();
		for (ShallowEntity entity : entities) {
			ShallowEntity actualParent = entity.getParent();

			// Every entity must share the parent of the first one. A mismatch throws an
			// IllegalArgumentException naming both parents and the file.
			if (actualParent != parent) {
				String message = "The ShallowEntity: [" + entity.getSubtype().toUpperCase()
						+ "] spanning lines ";
				message += entity.getStartLine() + " through " + entity.getEndLine();
				message += " has a different parent from its siblings";
				message += " .Expected parent: [" + parent.getSubtype() + "] spanning lines " + parent.getStartLine()
						+ " through " + parent.getEndLine();
				message += " .Actual parent: [" + actualParent.getSubtype() + "] spanning lines "
						+ actualParent.getStartLine()
						+ " through " + actualParent.getEndLine();
				message += " File: " + TokenStreamUtils.determineMostSpecificOrigin(entity.getAllTokensOfFile());
				throw new IllegalArgumentException(message);
			}

			List<ConditionalBlockGroupBase> childrenBlockGroups = findCorrespondingBlockGroups(entity);
			if (!childrenBlockGroups.isEmpty()) {
				groupedBlocks.addAll(childrenBlockGroups);
			}
		}

		return groupedBlocks;
	}

	private static IfBlockGroup createIfBlockGroup(ShallowEntity ifEntity) {
		// The if must have a parent, since its else-if and else branches are searched among its
		// following siblings.
		List<ShallowEntity> neighboringEntities = Objects.requireNonNull(ifEntity.getParent()).getChildren();
		int ifIndex = neighboringEntities.indexOf(ifEntity);

		IfBlockGroup ifBlockGroup = new IfBlockGroup();
		ConditionalBlock ifBlock = new ConditionalBlock(
				ConditionalBlockUtils.getBlockTypeFromEntity(ifEntity),
				ConditionalBlockUtils.extractCondition(ifEntity),
				ifEntity.getChildren());
		ifBlockGroup.getCorrespondingBlocks().add(ifBlock);

		for (int nextIndex = ifIndex + 1; nextIndex < neighboringEntities.size(); nextIndex++) {
			ShallowEntity nextEntity = neighboringEntities.get(nextIndex);

			// Macro-expanded siblings are passed over without ending the chain.
			if (PreprocessorUtils.isEntityMacroExpanded(nextEntity)) {
				continue;
			}

			EConditionalType blockType = ConditionalBlockUtils.getBlockTypeFromEntity(nextEntity);

			// Any other sibling ends the chain, including non-conditional ones whose type is null.
			if (!ConditionalBlockUtils.BLOCKS_CORRESPONDING_TO_IF.contains(blockType)) {
				break;
			}

			if (blockType == EConditionalType.ELSE_IF) {
				ifBlockGroup.getCorrespondingBlocks().add(
						new ConditionalBlock(
								blockType,
								ConditionalBlockUtils.extractCondition(nextEntity),
								nextEntity.getChildren()));

			} else if (blockType == EConditionalType.ELSE) {
				ifBlockGroup.getCorrespondingBlocks().add(
						new ConditionalBlock(blockType, nextEntity.getChildren()));
				// An else is always the last block of the group.
				break;
			}
		}
		return ifBlockGroup;
	}

	private static SwitchBlockGroup createSwitchBlockGroup(ShallowEntity switchEntity) {
		// Meta children are the case and default labels. Each label owns the statements up to the
		// next meta child or the end of the switch.
		List<ShallowEntity> metas = findMetaStatements(switchEntity);
		List<ShallowEntity> innerStatements = switchEntity.getChildren();
		SwitchBlockGroup switchBlockGroup = new SwitchBlockGroup();
		switchBlockGroup.setSurroundingEntity(switchEntity);

		for (int i = 0; i < metas.size(); i++) {
			ShallowEntity currentMeta = metas.get(i);

			if (PreprocessorUtils.isEntityMacroExpanded(currentMeta)) {
				continue;
			}

			int currentMetaParentIndex = innerStatements.indexOf(currentMeta);
			int nextMetaParentIndex;
			if ((i + 1) < metas.size()) {
				// The next meta child bounds this block even when that child is macro-expanded or
				// has no conditional type.
				nextMetaParentIndex = innerStatements.indexOf(metas.get(i + 1));
			} else {
				nextMetaParentIndex = innerStatements.size();
			}
			List<ShallowEntity> metaStatements = innerStatements.subList(currentMetaParentIndex + 1,
					nextMetaParentIndex);
			// A label followed directly by another label owns no statements and is dropped. For
			// 'case A: case B: s;' only case B gets a block, holding s.
			if (metaStatements.isEmpty()) {
				// dirty fall through detection
				continue;
			}

			EConditionalType blockType = ConditionalBlockUtils.getBlockTypeFromEntity(currentMeta);
			// Other meta children are not blocks, but they still end the block of the label before
			// them.
			if (blockType == null) {
				continue;
			}

			if (blockType == EConditionalType.CASE) {
				switchBlockGroup.getCorrespondingBlocks().add(
						new ConditionalBlock(
								blockType,
								ConditionalBlockUtils.extractCondition(currentMeta),
								metaStatements));

			} else {
				switchBlockGroup.getCorrespondingBlocks().add(new ConditionalBlock(blockType, metaStatements));
			}
		}
		return switchBlockGroup;
	}

	private static List<ShallowEntity> findMetaStatements(ShallowEntity entity) {
		List<ShallowEntity> metas = new ArrayList<>();
		for (ShallowEntity innerStatement : entity.getChildren()) {
			if (innerStatement.getType() == EShallowEntityType.META) {
				metas.add(innerStatement);
			}
		}
		return metas;
	}

}
