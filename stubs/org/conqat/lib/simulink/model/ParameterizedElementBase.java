// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model;

import java.util.HashMap;
import java.util.Map;

/** Base of all model elements that carry named string parameters. */
public abstract class ParameterizedElementBase {

	/** The parameters by name. */
	private final Map<String, String> parameters = new HashMap<>();

	/** Returns the parameter's value or null if it is not set. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets a parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}
}
