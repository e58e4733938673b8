package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Base class of the shallow parsers. Subclasses register rules per parser state with {@link #inState(Enum[])} and
 * {@link #inAnyState()}; the rules of a state are tried in registration order and the first that matches (and
 * consumes tokens) wins. A parser instance is not meant to be used by several threads at once.
 */
public abstract class ShallowParserBase<STATE extends Enum<STATE>> implements IShallowParser {

	private final STATE initialState;

	private final Map<STATE, List<RecognizerBase<STATE>>> rules;

	/** Whether tokens no rule matches are skipped instead of reported. */
	private boolean skipUnparsableTokens;

	/** Constructor. */
	protected ShallowParserBase(Class<STATE> stateClass, STATE initialState) {
		this.initialState = initialState;
		// Every state gets a list up front, so rules.get never returns null for any constant.
		this.rules = new EnumMap<>(stateClass);
		for (STATE state : stateClass.getEnumConstants()) {
			rules.put(state, new ArrayList<>());
		}
	}

	/** Starts a new rule for the given states. */
	@SafeVarargs
	protected final RecognizerBase<STATE> inState(STATE... states) {
		// The same start object goes into each state's list, so the rule built on it applies alike
		// in all of them.
		RecognizerBase<STATE> start = RecognizerUtils.emptyRecognizer();
		for (STATE state : states) {
			rules.get(state).add(start);
		}
		return start;
	}

	/** Starts a new rule for all states. */
	protected RecognizerBase<STATE> inAnyState() {
		RecognizerBase<STATE> start = RecognizerUtils.emptyRecognizer();
		// Appends to the end of every state's list. It therefore ranks after all rules registered
		// earlier in each state.
		rules.values().forEach(stateRules -> stateRules.add(start));
		return start;
	}

	/** Creates a recognizer (not registered as a rule) for use as sub-recognizer or pre-condition. */
	protected RecognizerBase<STATE> createRecognizer(RecognizerUtils.RecognizerBuilder<STATE> builder) {
		return RecognizerUtils.createRecognizer(builder);
	}

	/**
	 * Ends the node of the recognizer. If the continuation matcher is given and matches the next token, the next parse
	 * step stays in the current state (e.g. an else after an if, parsed as part of the same step).
	 */
	protected void endWithPossibleContinuation(RecognizerBase<STATE> recognizer,
			@Nullable ITokenMatcher continuationTokens) {
		if (continuationTokens != null) {
			// The continuation branch is added before the plain end, so it is tried first.
			recognizer.sequenceBefore(continuationTokens).endNodeWithCurrentStateContinuation();
		}
		recognizer.endNode();
	}

	/** Returns the rules of the state in registration order. */
	List<RecognizerBase<STATE>> getRules(STATE state) {
		return rules.get(state);
	}

	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		// This is instance state, which is why a parser must not run two parses at once. The
		// finally resets it so later parseTopLevelWithErrors calls report errors again.
		skipUnparsableTokens = true;
		try {
			return parseTopLevelWithErrors(tokens);
		} catch (ShallowParserException e) {
			// With skipping on, no ShallowParserException is expected here.
			throw new AssertionError("Unparsable tokens are skipped", e);
		} finally {
			skipUnparsableTokens = false;
		}
	}

	/**
	 * Parses the tokens in the initial state and returns the top-level entities (a mutable list). A trailing EOF token
	 * needs no rule.
	 *
	 * @throws ShallowParserException if no rule matches at some token (unless called from
	 *             {@link #parseTopLevel(List)}, which skips such tokens)
	 */
	public List<ShallowEntity> parseTopLevelWithErrors(List<IToken> tokens) throws ShallowParserException {
		ParserState<STATE> parserState = new ParserState<>(this, tokens);
		int position = 0;
		while (position < tokens.size()) {
			int end = parserState.parseWithContinuation(initialState, position);
			// A negative end means no rule matched at this position.
			if (end >= 0) {
				position = end;
				continue;
			}
			IToken token = tokens.get(position);
			// A trailing EOF is skipped even when errors are reported.
			if (!skipUnparsableTokens && token.getType() != ETokenType.EOF) {
				throw new ShallowParserException("No rule matches '" + token.getText() + "' in line "
						+ (token.getLineNumber() + 1) + " (state " + initialState + ")");
			}
			position++;
		}
		return parserState.result;
	}
}
