// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.builder;

/** An element of a bus type: a name and a data type. */
public class SimulinkBusElement {

	/** The element name. */
	private final String name;

	/** The element's data type. */
	private final String dataType;

	/** Constructor. */
	public SimulinkBusElement(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	/** Returns the element name. */
	public String getName() {
		return name;
	}

	/** Returns the element's data type. */
	public String getDataType() {
		return dataType;
	}
}
