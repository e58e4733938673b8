package eu.galriro.check.framework.util.clike;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of blocks that belong together, such as the branches of an if chain or the cases of a
 * switch.
 */
public abstract class ConditionalBlockGroupBase {

	/** The blocks of the group, in source order. */
	private final List<ConditionalBlock> blocks = new ArrayList<>();

	/** Returns the (modifiable) list of the blocks of the group, in source order. */
	public List<ConditionalBlock> getCorrespondingBlocks() {
		// This is the live list, not a copy. Callers fill the group through it, so they must add
		// blocks in source order.
		return blocks;
	}
}
