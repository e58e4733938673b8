// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

import org.conqat.lib.simulink.model.ParameterizedElementBase;

/** A Stateflow variable with parameters "dataType" and "scope". */
public class StateflowData extends ParameterizedElementBase {

	/** The name. */
	private final String name;

	/** Constructor. */
	public StateflowData(String name, String dataType, String scope) {
		this.name = name;
		setParameter("dataType", dataType);
		setParameter("scope", scope);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
