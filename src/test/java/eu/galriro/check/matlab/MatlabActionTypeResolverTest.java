/*
 * Tests MatlabActionTypeResolver, which parses action code and infers data types of variable names
 * and AST nodes in the scope of a Stateflow state or transition. Each resolver is built from
 * scanned code, the scope object, and the shared test model's resolved port types and data
 * dictionaries. Expected types are listed as name/type pairs. Cases cover casts, chart data, bus
 * elements, operator rules, transition conditions and input that yields no Matlab tree.
 */
package eu.galriro.check.matlab;

import static eu.galriro.check.matlab.StateflowTestModel.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;

import java.util.List;

import org.conqat.lib.simulink.model.stateflow.StateflowData;
import org.conqat.lib.simulink.model.stateflow.StateflowTransition;
import org.junit.jupiter.api.Test;

/** Tests of {@link MatlabActionTypeResolver}. */
class MatlabActionTypeResolverTest {

	/**
	 * JUnit creates a fresh instance per test method, so data added to state A in one test does
	 * not reach the others.
	 */
	private final StateflowTestModel model = new StateflowTestModel();

	private MatlabActionTypeResolver resolveInState(String code) throws MatlabActionParserException {
		// Resolves in state B, nested in state A of the chart.
		return MatlabActionTypeResolver.from(scan(code), model.stateB, model.resolvedTypes, model.dictionaries);
	}

	/** Types of variables in state action code, resolved against the chart's data and the model. */
	@Test
	void testStateActionTypes() throws MatlabActionParserException {
		MatlabActionTypeResolver resolver = resolveInState(
				"\nz = cast(u,'uint32');\nq = k; % k is type(u)\ny = int8(u) + 1;\nw = b.speed * 2;\nok = ~(u > 3);\nt = 'abc';");
		// q takes k's declared type(u), which follows u's int16 port type. w resolves to double,
		// while the chain b.speed itself resolves to single below. A name never used, such as
		// undefined, gives Unknown.
		List<String> expected = List.of("z", "uint32", "q", "int16", "y", "double", "w", "double", "ok", "boolean",
				"t", "string", "u", "int16", "undefined", "Unknown");
		for (int i = 0; i < expected.size(); i += 2) {
			assertEquals(expected.get(i + 1), resolver.inferDataTypeOf(expected.get(i)), expected.get(i));
		}
		// Child 3 is w = b.speed * 2; the first child of its value is the chain b.speed, typed
		// single by the MyBus element in the dictionary.
		MatlabActionAstNode chainAssignment = resolver.getRootNode().getChildren().get(3);
		assertEquals("single", resolver.inferDataTypeOf(
				chainAssignment.getChildren().get(1).getChildren().get(0)));
	}

	/** Rules of the deduction: range, borrowing from the other operand, overwriting chart-defined variables. */
	@Test
	void testTypeRules() throws MatlabActionParserException {
		// loc is declared in state A with a type inherited from its chart definition.
		model.stateA.addData(new StateflowData("loc", "Inherit: From definition in chart", "LOCAL_DATA"));
		MatlabActionTypeResolver resolver = resolveInState("a = int8(1) * int32(2);\nv = x + int8(3);\n"
				+ "p = int8(1); p = single(2);\nloc = int8(1); loc = single(2);\nl = any(v) | e;\nd = after(2, sec);");
		// int8(1) * int32(2) gives int32, and x, used but never assigned, takes int8 from the
		// other operand of +. p keeps the type of its first assignment, while the declared loc
		// takes that of its last. any(v) | e is boolean.
		List<String> expected = List.of("a", "int32", "x", "int8", "v", "int8", "p", "int8", "loc", "single", "l",
				"boolean");
		for (int i = 0; i < expected.size(); i += 2) {
			assertEquals(expected.get(i + 1), resolver.inferDataTypeOf(expected.get(i)), expected.get(i));
		}
		// Child 7 is d = after(2, sec); its value is FUNCTION(after 2 sec), and child 2 of that is
		// sec, typed datetime.
		MatlabActionAstNode timeLiteral = resolver.getRootNode().getChildren().get(7).getChildren().get(1)
				.getChildren().get(2);
		assertEquals("datetime", resolver.inferDataTypeOf(timeLiteral));
	}

	/** Transition conditions, split from the label, are resolved in the scope of the transition's ends. */
	@Test
	void testTransitionCondition() throws MatlabActionParserException {
		StateflowTransition transition = new StateflowTransition(model.stateB, model.stateA, "[u > 2 && store == 1]");
		// Only the condition part of the label is scanned, and the transition itself is the scope.
		// store is chart data whose data store block has type fixdt(1,16,0), expected here as
		// int16.
		MatlabActionTypeResolver resolver = MatlabActionTypeResolver.from(
				StateflowCheckUtils.splitTransitionLabel(transition).condition, transition,
				model.resolvedTypes, model.dictionaries);
		assertEquals("int16", resolver.inferDataTypeOf("u"));
		assertEquals("int16", resolver.inferDataTypeOf("store"));
		// Root child 0 is the && expression of the condition, typed boolean.
		assertEquals("boolean", resolver.inferDataTypeOf(resolver.getRootNode().getChildren().get(0)));
	}

	/** Empty and non-Matlab code give a resolver on the empty root. */
	@Test
	void testEmptyAndForeignCode() throws MatlabActionParserException {
		// Code of only line breaks yields the shared EMPTY_ROOT_NODE, checked by identity.
		assertSame(MatlabActionTypeResolver.EMPTY_ROOT_NODE, resolveInState("\n\n").getRootNode());
		// C++ tokens give the empty root, and any name then resolves to Unknown.
		MatlabActionTypeResolver resolver = MatlabActionTypeResolver.from(
				ScannerUtils.getTokens("x = 1;", ELanguage.CPP, "a.c"), model.stateB, model.resolvedTypes,
				model.dictionaries);
		assertSame(MatlabActionTypeResolver.EMPTY_ROOT_NODE, resolver.getRootNode());
		assertEquals("Unknown", resolver.inferDataTypeOf("x"));
	}
}
