// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

import org.conqat.lib.simulink.model.ParameterizedElementBase;

/** A transition between two nodes (either may be null); the label is in parameter "labelString". */
public class StateflowTransition extends ParameterizedElementBase {

	/** The source node or null. */
	private final StateflowNodeBase src;

	/** The destination node or null. */
	private final StateflowNodeBase dst;

	/** Constructor. */
	public StateflowTransition(StateflowNodeBase src, StateflowNodeBase dst, String label) {
		this.src = src;
		this.dst = dst;
		setParameter("labelString", label);
	}

	/** Returns the source node or null. */
	public StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the destination node or null. */
	public StateflowNodeBase getDst() {
		return dst;
	}

	/** Returns the label or null. */
	public String getLabel() {
		return getParameter("labelString");
	}

	/** Returns the chart containing the transition's ends. */
	public StateflowChart accessChart() {
		return (src != null ? src : dst).accessChart();
	}
}
