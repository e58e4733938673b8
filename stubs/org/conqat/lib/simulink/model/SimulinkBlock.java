// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A Simulink block with a type, parameters (e.g. "Name", "Port") and sub-blocks. */
public class SimulinkBlock extends ParameterizedElementBase {

	/** The block type, e.g. "Inport" or "SubSystem". */
	private final String type;

	/** The parent block or null. */
	private SimulinkBlock parent;

	/** The sub-blocks. */
	private final List<SimulinkBlock> subBlocks = new ArrayList<>();

	/** Constructor; the name is stored as parameter "Name". */
	public SimulinkBlock(String type, String name) {
		this.type = type;
		setParameter("Name", name);
	}

	/** Returns the block type. */
	public String getType() {
		return type;
	}

	/** Returns the parent block or null. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the sub-blocks (read-only). */
	public Collection<SimulinkBlock> getSubBlocks() {
		return Collections.unmodifiableList(subBlocks);
	}

	/** Adds a sub-block and makes this block its parent. */
	public void addSubBlock(SimulinkBlock block) {
		block.parent = this;
		subBlocks.add(block);
	}
}
