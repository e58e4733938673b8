// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model;

/** A numbered output port of a block. */
public class SimulinkOutPort {

	/** The block the port belongs to. */
	private final SimulinkBlock block;

	/** The port number. */
	private final String index;

	/** Constructor. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block the port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the port number. */
	public String getIndex() {
		return index;
	}
}
