// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

/**
 * A Stateflow state, also a MATLAB Function node ("eml.isEML" is "1", code in "eml.script"). The label is in
 * parameter "labelString".
 */
public class StateflowState extends StateflowDeclContainerBase<IStateflowNodeContainer<?>> {

	/** Constructor. */
	public StateflowState(String label) {
		setParameter("labelString", label);
	}

	/** Returns the machine of the chart containing this state. */
	public StateflowMachine getMachine() {
		return accessChart().getMachine();
	}

	/** Returns whether this node is a MATLAB Function. */
	public boolean isMatlabFunction() {
		return "1".equals(getParameter("eml.isEML"));
	}
}
