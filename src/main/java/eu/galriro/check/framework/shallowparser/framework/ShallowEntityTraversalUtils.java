package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Queries on trees of {@link ShallowEntity}s. */
public final class ShallowEntityTraversalUtils {

	/** Returns the given entities and all their descendants of the type, in pre-order. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities, EShallowEntityType type) {
		// The given entities themselves are included, not only their descendants.
		return listEntities(entities, entity -> entity.getType() == type);
	}

	/** Returns the given entities and all their descendants of one of the types, in pre-order. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return listEntities(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns the given entities and all their descendants of one of the types and one of the subtypes. */
	public static List<ShallowEntity> listEntitiesOfTypesWithSubtypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types, Set<String> subtypes) {
		return listEntities(entities,
				entity -> types.contains(entity.getType()) && subtypes.contains(entity.getSubtype()));
	}

	private static List<ShallowEntity> listEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> filter) {
		List<ShallowEntity> result = new ArrayList<>();
		ShallowEntity.traverse(entities, entity -> {
			if (filter.test(entity)) {
				result.add(entity);
			}
			return true;
		});
		return result;
	}

	/**
	 * Returns the entities of the type among the given ones and their descendants, not looking below an entity of the
	 * type.
	 */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		ShallowEntity.traverse(entities, entity -> {
			if (entity.getType() == type) {
				result.add(entity);
				// Returning false stops the descent, so an entity of the type nested inside a
				// match is not listed.
				return false;
			}
			return true;
		});
		return result;
	}

	/**
	 * Returns the entities of the inner type nested (at any depth) in the entities of the outer type (at any depth)
	 * that pass the filter.
	 */
	public static List<ShallowEntity> findNestedEntities(Collection<ShallowEntity> entities,
			EShallowEntityType outerType, Predicate<ShallowEntity> outerFilter, EShallowEntityType innerType) {
		// When outer entities nest, the inner entities under the deeper one are found twice. The
		// linked set drops the repeats and keeps first-seen order.
		Set<ShallowEntity> result = new LinkedHashSet<>();
		for (ShallowEntity outer : listEntitiesOfType(entities, outerType)) {
			if (outerFilter.test(outer)) {
				// Only the children are searched, so the outer entity itself never counts, even if
				// its type is the inner type.
				result.addAll(listEntitiesOfType(outer.getChildren(), innerType));
			}
		}
		return new ArrayList<>(result);
	}

	/** Returns the nearest proper ancestor that matches the predicate. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity, Predicate<ShallowEntity> predicate) {
		return findParentEntityAndCountDepth(entity, predicate).map(Pair::getFirst);
	}

	/** Returns the nearest proper ancestor that matches the predicate and its distance (1 for the parent). */
	public static Optional<Pair<ShallowEntity, Integer>> findParentEntityAndCountDepth(ShallowEntity entity,
			Predicate<ShallowEntity> predicate) {
		int depth = 1;
		// The search starts at the parent, so the entity itself is never tested. The depth grows
		// in step with each move up.
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent(), depth++) {
			if (predicate.test(parent)) {
				return Optional.of(new Pair<>(parent, depth));
			}
		}
		return Optional.empty();
	}

	/** Returns the next sibling of the entity under the same parent, or null (also for top-level entities). */
	public static @Nullable ShallowEntity getSubsequentSiblingEntity(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return null;
		}
		// This is an identity lookup, linear in the number of siblings.
		int index = parent.children.indexOf(entity);
		if (index + 1 < parent.children.size()) {
			return parent.children.get(index + 1);
		}
		return null;
	}

	private ShallowEntityTraversalUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
