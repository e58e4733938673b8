// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

import org.conqat.lib.simulink.model.ParameterizedElementBase;

/** Base of Stateflow nodes (states, charts). */
public abstract class StateflowNodeBase extends ParameterizedElementBase {

	/** The containing node or null. */
	private IStateflowNodeContainer<?> parent;

	/** Returns the containing node or null. */
	public IStateflowNodeContainer<?> getParent() {
		return parent;
	}

	/** Sets the containing node. */
	void setParent(IStateflowNodeContainer<?> parent) {
		this.parent = parent;
	}

	/** Returns the chart containing this node (the chart itself for a chart), or null. */
	public StateflowChart accessChart() {
		Object current = this;
		while (current instanceof StateflowNodeBase node) {
			if (node instanceof StateflowChart chart) {
				return chart;
			}
			current = node.getParent();
		}
		return null;
	}
}
