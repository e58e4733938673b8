/*
 * Tests StateflowVariableTypeExtractor, which finds the type of a named variable by searching
 * scopes outward from a state, chart or transition. The shared model's resolved port types let
 * inherited chart data take their Simulink types. Data added in the tests cover cyclic type(...)
 * references, fixed-point types, parameters, shadowing and transition scopes.
 */
package eu.galriro.check.simulink.stateflow_data_typing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.galriro.check.matlab.StateflowTestModel;

import org.conqat.lib.simulink.model.stateflow.StateflowData;
import org.conqat.lib.simulink.model.stateflow.StateflowState;
import org.conqat.lib.simulink.model.stateflow.StateflowTransition;
import org.junit.jupiter.api.Test;

/** Tests of {@link StateflowVariableTypeExtractor}. */
class StateflowVariableTypeExtractorTest {

	private final StateflowTestModel model = new StateflowTestModel();

	private final StateflowVariableTypeExtractor extractor = new StateflowVariableTypeExtractor(model.resolvedTypes);

	/** Declared types, looked up outward from a state, with inheritance from Simulink on chart data. */
	@Test
	void testDeclaredTypes() {
		// c1 and c2 refer to each other's type, a cycle whose expected result is Unknown.
		model.chart.addData(new StateflowData("c1", "type(c2)", "LOCAL_DATA"));
		model.chart.addData(new StateflowData("c2", "type(c1)", "LOCAL_DATA"));
		model.chart.addData(new StateflowData("fx", "fixdt(0,8,0)", "LOCAL_DATA"));
		model.chart.addData(new StateflowData("par", StateflowVariableTypeExtractor.INHERIT_SAME_AS_SIMULINK,
				"PARAMETER_DATA"));
		// State A redeclares u, so from state B the inner declaration wins and its inherit string
		// comes back unchanged.
		model.stateA.addData(new StateflowData("u", StateflowVariableTypeExtractor.INHERIT_SAME_AS_SIMULINK,
				"LOCAL_DATA"));
		// out is uint8 through the output port and store is int16 from fixdt(1,16,0). k follows
		// u's int16, fx is uint8 from fixdt(0,8,0), and the inherited parameter par is Unknown.
		String[] expected = { "out", "uint8", "store", "int16", "k", "int16", "c1", "Unknown", "fx", "uint8", "par",
				"Unknown", "u", StateflowVariableTypeExtractor.INHERIT_SAME_AS_SIMULINK };
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i + 1], extractor.determineType(expected[i], model.stateB), expected[i]);
		}
		// From the chart, state A's u is out of scope, so the chart input's int16 port type
		// applies.
		assertEquals("int16", extractor.determineType("u", model.chart));
		// An undeclared name gives null, not Unknown.
		assertNull(extractor.determineType("undeclared", model.stateB));
	}

	/** A transition is resolved in the nearest container above both ends. */
	@Test
	void testTransitionScope() {
		StateflowState stateC = new StateflowState("C");
		model.stateA.addNode(stateC);
		model.stateA.addData(new StateflowData("inA", "int32", "LOCAL_DATA"));
		// B and C both lie in A, so A's data is visible.
		assertEquals("int32", extractor.determineType("inA", new StateflowTransition(model.stateB, stateC, "")));
		// A is itself an end, so the container above both ends lies above A, and inA is not found.
		assertNull(extractor.determineType("inA", new StateflowTransition(model.stateB, model.stateA, "")));
		// Without a source, the transition is scoped by its target C alone.
		assertEquals("int32", extractor.determineType("inA", new StateflowTransition(null, stateC, "")));
		// With neither end the result is Unknown rather than null.
		assertEquals("Unknown", extractor.determineType("inA", new StateflowTransition(null, null, "")));
	}
}
