package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

/**
 * The parts of a Stateflow transition label <code>event[condition]{condition action}/transition action</code>. Each
 * part is scanned from its own text; absent parts are empty.
 */
public class StateflowTransitionParts {

	/** Parts of a transition without label. */
	public static final StateflowTransitionParts EMPTY_STATEFLOW_TRANSITION_PARTS = new StateflowTransitionParts(
			Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

	/** The triggering event or message. */
	public final List<IToken> eventOrMessage;

	/** The condition, without brackets. */
	public final List<IToken> condition;

	/** The condition action, without braces. */
	public final List<IToken> conditionAction;

	/** The transition action, without the slash and braces. */
	public final List<IToken> transitionAction;

	/** Constructor. */
	public StateflowTransitionParts(List<IToken> eventOrMessage, List<IToken> condition, List<IToken> conditionAction,
			List<IToken> transitionAction) {
		// The lists are stored as given, not copied or null-checked.
		// EMPTY_STATEFLOW_TRANSITION_PARTS uses empty lists for all four parts instead of null.
		this.eventOrMessage = eventOrMessage;
		this.condition = condition;
		this.conditionAction = conditionAction;
		this.transitionAction = transitionAction;
	}
}
