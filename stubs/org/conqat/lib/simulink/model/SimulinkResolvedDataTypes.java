// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** The data types of block ports as resolved for a model (handed in by the host). */
public class SimulinkResolvedDataTypes {

	/** Input port types by block and port number. */
	private final Map<SimulinkBlock, Map<String, String>> inputTypes = new IdentityHashMap<>();

	/** Output port types by block and port number. */
	private final Map<SimulinkBlock, Map<String, String>> outputTypes = new IdentityHashMap<>();

	/** Sets the type of an input port. */
	public void setInputDataType(SimulinkBlock block, String portIndex, String type) {
		inputTypes.computeIfAbsent(block, b -> new HashMap<>()).put(portIndex, type);
	}

	/** Sets the resolved type of an output port. */
	public void setResolvedOutputDataType(SimulinkBlock block, String portIndex, String type) {
		outputTypes.computeIfAbsent(block, b -> new HashMap<>()).put(portIndex, type);
	}

	/** Returns the type of an input port or null if unknown. */
	public String getInputDataType(SimulinkBlock block, String portIndex) {
		return inputTypes.getOrDefault(block, Map.of()).get(portIndex);
	}

	/** Returns the resolved type of an output port or null if unknown. */
	public String getResolvedOutputDataTypesForBlock(SimulinkBlock block, String portIndex) {
		return outputTypes.getOrDefault(block, Map.of()).get(portIndex);
	}
}
