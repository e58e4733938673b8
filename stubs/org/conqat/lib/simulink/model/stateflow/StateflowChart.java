// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

/** A Stateflow chart; parameter "actionLanguage" is "C" for C charts. Its parent is null. */
public class StateflowChart extends StateflowDeclContainerBase<StateflowBlock> {

	/** The machine. */
	private final StateflowMachine machine;

	/** The block showing this chart, set by the block. */
	private StateflowBlock stateflowBlock;

	/** Constructor. */
	public StateflowChart(StateflowMachine machine) {
		this.machine = machine;
	}

	/** Returns the machine. */
	public StateflowMachine getMachine() {
		return machine;
	}

	/** Returns the block showing this chart or null. */
	public StateflowBlock getStateflowBlock() {
		return stateflowBlock;
	}

	/** Sets the block showing this chart. */
	void setStateflowBlock(StateflowBlock stateflowBlock) {
		this.stateflowBlock = stateflowBlock;
	}
}
