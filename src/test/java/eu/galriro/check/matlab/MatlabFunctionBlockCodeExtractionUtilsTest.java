/*
 * Tests extraction of function bodies from MATLAB Function blocks and the resolver entry points
 * built on them. Each test block gets a new chart in the shared model's machine, with chart input
 * u of type int16. The chart holds one EML state whose script parameter carries the code. Bodies
 * are compared as space-joined token texts, and resolvers are checked per function and for failure
 * on unparsable, non-EML or stateless input.
 */
package eu.galriro.check.matlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.conqat.lib.simulink.model.stateflow.StateflowBlock;
import org.conqat.lib.simulink.model.stateflow.StateflowChart;
import org.conqat.lib.simulink.model.stateflow.StateflowData;
import org.conqat.lib.simulink.model.stateflow.StateflowState;
import org.junit.jupiter.api.Test;

/**
 * Tests of {@link MatlabFunctionBlockCodeExtractionUtils} and the MATLAB Function entry points of
 * {@link MatlabActionTypeResolver}.
 */
class MatlabFunctionBlockCodeExtractionUtilsTest {

	private final StateflowTestModel model = new StateflowTestModel();

	/** Creates a MATLAB Function block in the test model holding the given script (line breaks escaped). */
	private StateflowBlock createMatlabFunctionBlock(String script) {
		// Each call makes its own chart, so several blocks in one test share no nodes or data.
		StateflowChart chart = new StateflowChart(model.chart.getMachine());
		StateflowBlock block = new StateflowBlock("MF", chart);
		block.setParameter("SFBlockType", "MATLAB Function");
		model.model.addSubBlock(block);
		chart.addData(new StateflowData("u", "int16", "INPUT_DATA"));
		StateflowState function = new StateflowState("fcn");
		// eml.isEML set to 1 marks the state as holding EML code; state A of the shared model
		// lacks it.
		function.setParameter("eml.isEML", "1");
		function.setParameter("eml.script", script.replace("\n", "\\n"));
		chart.addNode(function);
		return block;
	}

	/** Bodies without signatures; nested functions before the enclosing one; code outside functions last. */
	@Test
	void testExtractMethodBodies() {
		// fcn, then helper containing the nested inner. The bodies come as fcn's, inner's, then
		// helper's without the lines of inner.
		StateflowBlock block = createMatlabFunctionBlock("function y = fcn(u)\n  y = helper(u) * 2;\nend\n"
				+ "function r = helper(v)\n  r = inner(v);\n  function q = inner(w)\n    q = w;\n  end\nend\n");
		assertEquals(List.of("y = helper ( u ) * 2 ;", "q = w ;", "r = inner ( v ) ;"),
				MatlabFunctionBlockCodeExtractionUtils.extractMethodBodiesFromMatlabFunctionBlock(block).stream()
						.map(StateflowTestModel::texts).toList());
		// A script without function keywords yields all its code as one body.
		StateflowBlock script = createMatlabFunctionBlock("x = 1;\ny = x;");
		assertEquals(List.of("x = 1 ; y = x ;"),
				MatlabFunctionBlockCodeExtractionUtils.extractMethodBodiesFromMatlabFunctionBlock(script).stream()
						.map(StateflowTestModel::texts).toList());
	}

	/** One type resolver per function body; an unparsable body fails the call; none without a state. */
	@Test
	void testResolversPerFunction() throws MatlabActionParserException {
		// The two functions have no end and are separated by a blank line; the bodies of fcn and g
		// give one resolver each, in source order.
		StateflowBlock block = createMatlabFunctionBlock(
				"function y = fcn(u)\n  y = int8(u);\n  z = u;\n\nfunction r = g(v)\n  r = single(v);");
		List<MatlabActionTypeResolver> resolvers = MatlabActionTypeResolver.fromMatlabFunctionBlock(block,
				model.resolvedTypes, model.dictionaries);
		assertEquals(2, resolvers.size());
		assertEquals("int8", resolvers.get(0).inferDataTypeOf("y"));
		// z is assigned u without a cast, so it takes the int16 of the chart input.
		assertEquals("int16", resolvers.get(0).inferDataTypeOf("z"));
		assertEquals("single", resolvers.get(1).inferDataTypeOf("r"));
		// The second resolver covers only g's body, so y from fcn is Unknown there.
		assertEquals("Unknown", resolvers.get(1).inferDataTypeOf("y"));

		StateflowBlock broken = createMatlabFunctionBlock("function y = fcn(u)\n  y = (u;");
		// The chart's first node is the EML state made by the helper.
		StateflowState node = (StateflowState) broken.getChart().getNodes().getFirst();
		assertThrows(MatlabActionParserException.class,
				() -> MatlabActionTypeResolver.fromMatlabFunctionNode(node, model.resolvedTypes, model.dictionaries));
		// State A is not marked as EML, which fails an assertion instead of returning a resolver.
		assertThrows(AssertionError.class, () -> MatlabActionTypeResolver.fromMatlabFunctionNode(model.stateA,
				model.resolvedTypes, model.dictionaries));
		// A MATLAB Function block whose chart has no state gives an empty list.
		StateflowBlock stateless = new StateflowBlock("E", new StateflowChart(model.chart.getMachine()));
		stateless.setParameter("SFBlockType", "MATLAB Function");
		assertEquals(List.of(), MatlabActionTypeResolver.fromMatlabFunctionBlock(stateless, model.resolvedTypes,
				model.dictionaries));
	}
}
