// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model;

/** A numbered input port of a block. */
public class SimulinkInPort {

	/** The port number. */
	private final String index;

	/** Constructor. */
	public SimulinkInPort(String index) {
		this.index = index;
	}

	/** Returns the port number. */
	public String getIndex() {
		return index;
	}
}
