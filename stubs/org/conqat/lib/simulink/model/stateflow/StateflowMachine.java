// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

import org.conqat.lib.simulink.model.SimulinkModel;

/** The Stateflow machine of a model: holds the model's charts. */
public class StateflowMachine {

	/** The model. */
	private final SimulinkModel model;

	/** Constructor. */
	public StateflowMachine(SimulinkModel model) {
		this.model = model;
	}

	/** Returns the model. */
	public SimulinkModel getModel() {
		return model;
	}
}
