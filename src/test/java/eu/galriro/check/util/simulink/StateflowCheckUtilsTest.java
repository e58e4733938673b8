/*
 * Tests the Stateflow label splitting helpers: state labels into declaration and code token pairs,
 * transition labels into event, condition, condition action and transition action, and action code
 * into lines. Each test builds labels on the shared test model, hangs states under its stateA, and
 * compares token texts, which the expected strings show joined by spaces.
 */
package eu.galriro.check.util.simulink;

import static eu.galriro.check.matlab.StateflowTestModel.scan;
import static eu.galriro.check.matlab.StateflowTestModel.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.matlab.StateflowTestModel;

import java.util.List;

import org.conqat.lib.simulink.model.stateflow.StateflowState;
import org.conqat.lib.simulink.model.stateflow.StateflowTransition;
import org.junit.jupiter.api.Test;

/** Tests of {@link StateflowCheckUtils}. */
class StateflowCheckUtilsTest {

	/**
	 * Under JUnit's default per-method lifecycle each test gets a fresh model, so the C action
	 * language set in testCChart does not reach other tests.
	 */
	private final StateflowTestModel model = new StateflowTestModel();

	/** A state label is split into its actions; leading code gets an empty declaration. */
	@Test
	void testSplitStateLabel() {
		// The separators are the two characters backslash and n, not newlines; the first segment
		// "S" is absent from the result, so it is taken as the name.
		StateflowState state = new StateflowState(
				"S\\nx = 0;\\nen, du: y = 1;\\non after(5, sec): z = 2;\\non ev: w = f(3);\\nbind: ev2;");
		model.stateA.addNode(state);
		List<String> actions = StateflowCheckUtils.splitStateActionsFromStateLabel(state).stream()
				.map(action -> texts(action.actionDeclaration()) + " | " + texts(action.actionCode())).toList();
		// Code before any declaration, "x = 0;", gets an empty declaration, and each colon stays
		// with its declaration.
		assertEquals(List.of(" | x = 0 ;", "en , du : | y = 1 ;", "on after ( 5 , sec ) : | z = 2 ;",
				"on ev : | w = f ( 3 ) ;", "bind : | ev2 ;"), actions);
	}

	/** Labels of C charts are scanned as C++. */
	@Test
	void testCChart() {
		model.chart.setParameter("actionLanguage", "C");
		StateflowState state = new StateflowState("S\\nen: x++;");
		// The state sits under stateA, in the chart set to C above; the expected CPP shows the
		// language comes from that chart.
		model.stateA.addNode(state);
		StateflowStateAction action = StateflowCheckUtils.splitStateActionsFromStateLabel(state).getFirst();
		assertEquals(ELanguage.CPP, action.actionCode().getFirst().getLanguage());
	}

	/** A transition label is split into its four parts, each rescanned from its own text. */
	@Test
	void testSplitTransitionLabel() {
		StateflowTransition transition = new StateflowTransition(model.stateB, model.stateA,
				"ev[u > 2 && store == 1]{x = 1;}/{y = 2;}");
		StateflowTransitionParts parts = StateflowCheckUtils.splitTransitionLabel(transition);
		assertEquals(List.of("ev", "u > 2 && store == 1", "x = 1 ;", "y = 2 ;"),
				List.of(parts.eventOrMessage, parts.condition, parts.conditionAction, parts.transitionAction).stream()
						.map(StateflowTestModel::texts).toList());
		// Offsets restart at each part: in the label, "u" sits at index 3 after "ev[", but here it
		// is 0.
		assertEquals(0, parts.condition.getFirst().getOffset());
		// The condition action comes first here and there is no event, which gives an empty event
		// part.
		StateflowTransitionParts reordered = StateflowCheckUtils.splitStateflowTransitionTokens("{a = 1;}[c > 0]/b = 2",
				"p", ELanguage.MATLAB);
		assertEquals(List.of("", "c > 0", "a = 1 ;", "b = 2"),
				List.of(reordered.eventOrMessage, reordered.condition, reordered.conditionAction,
						reordered.transitionAction).stream().map(StateflowTestModel::texts).toList());
		assertFalse(StateflowCheckUtils.isUnconditionalTransition(transition));
		// A label with no bracketed condition counts as unconditional.
		assertTrue(StateflowCheckUtils
				.isUnconditionalTransition(new StateflowTransition(model.stateB, model.stateA, "ev % c")));
		// A null label returns the shared empty instance itself, not a new one.
		assertSame(StateflowTransitionParts.EMPTY_STATEFLOW_TRANSITION_PARTS,
				StateflowCheckUtils.splitTransitionLabel(new StateflowTransition(model.stateB, model.stateA, null)));
	}

	/** Action code is split into lines without line breaks. */
	@Test
	void testSplitLines() {
		// Lines split only at line breaks, so two statements on one line stay together and the
		// blank line yields no entry.
		assertEquals(List.of("a = 1 ;", "b = 2 ; c = 3 ;"), StateflowCheckUtils
				.splitLines(scan("a = 1;\n\nb = 2; c = 3;\n")).stream().map(StateflowTestModel::texts).toList());
	}
}
