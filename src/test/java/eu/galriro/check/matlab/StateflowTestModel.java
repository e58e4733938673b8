package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.conqat.lib.simulink.builder.SimulinkBus;
import org.conqat.lib.simulink.builder.SimulinkBusElement;
import org.conqat.lib.simulink.builder.SimulinkDataDictionary;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkModel;
import org.conqat.lib.simulink.model.SimulinkResolvedDataTypes;
import org.conqat.lib.simulink.model.stateflow.StateflowBlock;
import org.conqat.lib.simulink.model.stateflow.StateflowChart;
import org.conqat.lib.simulink.model.stateflow.StateflowData;
import org.conqat.lib.simulink.model.stateflow.StateflowMachine;
import org.conqat.lib.simulink.model.stateflow.StateflowState;

/**
 * A small Simulink model with one Stateflow chart, built in code for tests: chart input {@code u} (port type int16),
 * output {@code out} (uint8), data store {@code store} (fixdt(1,16,0)), local {@code k} of type(u), bus {@code b} of
 * MyBus (element speed: single), and states A and B (B inside A).
 */
public class StateflowTestModel {

	/** Inherited from Simulink. */
	private static final String INHERIT = "Inherit: Same as Simulink";

	/** The model. */
	public final SimulinkModel model = new SimulinkModel("models/m.slx");

	/** The chart. */
	public final StateflowChart chart = new StateflowChart(new StateflowMachine(model));

	/** The chart block. */
	public final StateflowBlock block = new StateflowBlock("Chart", chart);

	/** State A in the chart. */
	public final StateflowState stateA = new StateflowState("A\\nen: x = 1;");

	/** State B in state A. */
	public final StateflowState stateB = new StateflowState("B");

	/** Resolved port types. */
	public final SimulinkResolvedDataTypes resolvedTypes = new SimulinkResolvedDataTypes();

	/** The dictionary holding MyBus. */
	public final List<SimulinkDataDictionary> dictionaries = List
			.of(new SimulinkDataDictionary(new SimulinkBus("MyBus", new SimulinkBusElement("speed", "single"))));

	/** Builds the model. */
	public StateflowTestModel() {
		// The chart block and the data store are siblings at model level.
		model.addSubBlock(block);
		SimulinkBlock dataStore = new SimulinkBlock("DataStoreMemory", "DSM");
		dataStore.setParameter("DataStoreName", "store");
		dataStore.setParameter("OutDataTypeStr", "fixdt(1,16,0)");
		model.addSubBlock(dataStore);
		// Both ports are numbered "1". The resolved types set below for port "1" give u int16 and
		// out uint8.
		block.addSubBlock(port("Inport", "u"));
		block.addSubBlock(port("Outport", "out"));
		resolvedTypes.setInputDataType(block, "1", "int16");
		resolvedTypes.setResolvedOutputDataType(block, "1", "uint8");
		// Data inheriting from Simulink take the port or data store type.
		chart.addData(new StateflowData("u", INHERIT, "INPUT_DATA"));
		chart.addData(new StateflowData("out", INHERIT, "OUTPUT_DATA"));
		// The name matches DataStoreName, so store gets fixdt(1,16,0).
		chart.addData(new StateflowData("store", INHERIT, "DATA_STORE_MEMORY_DATA"));
		// k's type is derived from u, giving int16.
		chart.addData(new StateflowData("k", "type(u)", "LOCAL_DATA"));
		// MyBus is found in the dictionaries list, so b.speed is single.
		chart.addData(new StateflowData("b", "Bus: MyBus", "LOCAL_DATA"));
		// B inside A makes lookups from B go through B, then A, then the chart.
		chart.addNode(stateA);
		stateA.addNode(stateB);
	}

	private static SimulinkBlock port(String type, String name) {
		SimulinkBlock port = new SimulinkBlock(type, name);
		port.setParameter("Port", "1");
		return port;
	}

	/** Scans Matlab code. */
	public static List<IToken> scan(String code) {
		// Every test scans with the same file name.
		return ScannerUtils.getTokens(code, ELanguage.MATLAB, "test.m");
	}

	/** The token texts joined by spaces, without line breaks. */
	public static String texts(List<IToken> tokens) {
		// Blank tokens such as line breaks are dropped, so a multi-line body compares as "x = 1 ;
		// y = x ;".
		return tokens.stream().map(IToken::getText).filter(text -> !text.isBlank()).collect(Collectors.joining(" "));
	}
}
