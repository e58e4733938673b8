// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A bus type of a data dictionary. */
public class SimulinkBus {

	/** The bus name. */
	private final String name;

	/** The elements. */
	private final List<SimulinkBusElement> elements = new ArrayList<>();

	/** Constructor. */
	public SimulinkBus(String name, SimulinkBusElement... elements) {
		this.name = name;
		this.elements.addAll(List.of(elements));
	}

	/** Returns the bus name. */
	public String getName() {
		return name;
	}

	/** Returns the element of the given name. */
	public Optional<SimulinkBusElement> findElement(String elementName) {
		return elements.stream().filter(element -> element.getName().equals(elementName)).findFirst();
	}
}
