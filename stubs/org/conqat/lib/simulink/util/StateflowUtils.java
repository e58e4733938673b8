// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.util;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.stateflow.StateflowBlock;
import org.conqat.lib.simulink.model.stateflow.StateflowChart;
import org.conqat.lib.simulink.model.stateflow.StateflowState;

/** Helpers for Stateflow models. */
public final class StateflowUtils {

	/** Returns whether the block is a MATLAB Function block (a Stateflow block of "SFBlockType" "MATLAB Function"). */
	public static boolean isMatlabFunctionBlock(SimulinkBlock block) {
		return block instanceof StateflowBlock && "MATLAB Function".equals(block.getParameter("SFBlockType"));
	}

	/**
	 * Returns the actions part of a state's label: the label ("labelString", escaped line breaks restored) without
	 * its first line, which names the state.
	 */
	public static String extractStateActionsFromStateflowLabel(StateflowState state) {
		String label = state.getParameter("labelString");
		if (label == null) {
			return "";
		}
		label = label.replace("\\n", "\n");
		int lineBreak = label.indexOf('\n');
		if (lineBreak < 0) {
			return "";
		}
		return label.substring(lineBreak + 1);
	}

	/** Returns the chart containing the state. */
	public static StateflowChart getChart(StateflowState state) {
		return state.accessChart();
	}

	/** Returns whether the chart's action language ("actionLanguage") is C. */
	public static boolean hasActionLanguageC(StateflowChart chart) {
		return "C".equals(chart.getParameter("actionLanguage"));
	}

	private StateflowUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
