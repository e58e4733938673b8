package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for {@link ShallowEntity} trees. */
public final class ShallowEntityUtils {

	/**
	 * Deep-clones the entities. The clones share one new mutable copy of the token list of the first entity, so that
	 * it can be changed without affecting the originals. The returned list is mutable.
	 */
	public static List<ShallowEntity> cloneShallowEntities(List<ShallowEntity> entities) {
		List<ShallowEntity> clones = new ArrayList<>();
		// Returns before getFirst, which would fail on an empty list.
		if (entities.isEmpty()) {
			return clones;
		}
		// All clones share this one copy of the first entity's file tokens, so every entity passed
		// in must come from that same file.
		List<IToken> tokens = new ArrayList<>(entities.getFirst().getAllTokensOfFile());
		for (ShallowEntity entity : entities) {
			clones.add(clone(entity, tokens));
		}
		return clones;
	}

	private static ShallowEntity clone(ShallowEntity entity, List<IToken> tokens) {
		// Start and end indices carry over unchanged. They stay valid because the copy keeps the
		// original token order.
		ShallowEntity clone = new ShallowEntity(entity.getType(), entity.getSubtype(), entity.getName(), tokens,
				entity.getStartTokenIndex());
		clone.setEndTokenIndex(entity.getEndTokenIndex());
		for (ShallowEntity child : entity.getChildren()) {
			clone.addChild(clone(child, tokens));
		}
		return clone;
	}

	private ShallowEntityUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
