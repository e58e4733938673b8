// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

import org.conqat.lib.simulink.model.SimulinkBlock;

/** The subsystem block showing a Stateflow chart; parameter "SFBlockType" tells its kind. */
public class StateflowBlock extends SimulinkBlock {

	/** The chart. */
	private final StateflowChart chart;

	/** Constructor; makes this block the chart's block. */
	public StateflowBlock(String name, StateflowChart chart) {
		super("SubSystem", name);
		this.chart = chart;
		chart.setStateflowBlock(this);
	}

	/** Returns the chart. */
	public StateflowChart getChart() {
		return chart;
	}
}
