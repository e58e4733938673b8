// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.builder;

import java.util.List;

/** A data dictionary holding bus types. */
public class SimulinkDataDictionary {

	/** The bus types. */
	private final List<SimulinkBus> buses;

	/** Constructor. */
	public SimulinkDataDictionary(SimulinkBus... buses) {
		this.buses = List.of(buses);
	}

	/** Returns the bus types. */
	public List<SimulinkBus> getBuses() {
		return buses;
	}
}
