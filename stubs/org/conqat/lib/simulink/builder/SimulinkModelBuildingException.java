// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.builder;

/** Thrown if a Simulink model cannot be built. */
public class SimulinkModelBuildingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkModelBuildingException(String message) {
		super(message);
	}
}
