package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;

import org.jspecify.annotations.Nullable;

/**
 * A node of a rule tree, written with a fluent language: each method appends a successor and returns it. Several
 * calls on one recognizer are alternatives, tried in call order; a rule matches if some path from its start to a leaf
 * matches, with full backtracking. Everything a failing path did (nodes, children, name base, continuation) is undone.
 *
 * Subclasses may override {@link #matchesLocally(ParserState, List, int)} to match tokens in code.
 */
public abstract class RecognizerBase<STATE extends Enum<STATE>> {

	/** Returned by {@link #matchesLocally(ParserState, List, int)} if nothing matches. */
	protected static final int NO_MATCH = -1;

	/** The alternatives that follow this recognizer. */
	private final List<RecognizerBase<STATE>> successors = new ArrayList<>();

	/** Constructor. */
	protected RecognizerBase() {
		// nothing to do
	}

	/** Returns a short description for debugging. */
	protected abstract String getRecognizerStringRepresentation();

	/**
	 * Matches this recognizer's own part at the position and returns the position after it, or {@link #NO_MATCH}. The
	 * default is an empty match, except for a recognizer without successors, which never matches.
	 */
	protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int position) {
		// With no successors there is nothing to hand the position to, so an empty rule matches
		// nothing rather than everywhere without consuming.
		if (successors.isEmpty()) {
			return NO_MATCH;
		}
		return position;
	}

	/** Matches the own part, then calls {@code next} with the new position. */
	boolean matchStep(ParserState<STATE> parserState, int position, IntPredicate next) {
		int end = matchesLocally(parserState, parserState.tokens, position);
		return end != NO_MATCH && next.test(end);
	}

	/**
	 * Matches this recognizer and one of its paths, then calls the continuation with the end position. Returns true
	 * if the continuation accepted; else all side effects are undone.
	 */
	final boolean match(ParserState<STATE> parserState, int position, IntPredicate continuation) {
		// The snapshot is restored only on failure, so an accepted path keeps its nodes, name base
		// and continuation.
		ParserState.Snapshot snapshot = parserState.snapshot();
		boolean matched = matchStep(parserState, position, end -> {
			// At a leaf the caller's continuation decides whether the path counts.
			if (successors.isEmpty()) {
				return continuation.test(end);
			}
			// Alternatives are tried in call order. A failing successor has already undone its own
			// effects, so the next starts clean.
			for (RecognizerBase<STATE> successor : successors) {
				if (successor.match(parserState, end, continuation)) {
					return true;
				}
			}
			return false;
		});
		if (!matched) {
			parserState.restore(snapshot);
		}
		return matched;
	}

	/**
	 * Runs another recognizer at the position and keeps the side effects of its first matching path.
	 *
	 * @return the end position of that path or {@link #NO_MATCH}
	 */
	protected int runRecognizer(RecognizerBase<STATE> recognizer, ParserState<STATE> parserState, int position) {
		int[] end = { NO_MATCH };
		// The continuation accepts the first end, so later paths are never tried and the side
		// effects stay. If nothing matches they are undone and the result is NO_MATCH.
		recognizer.match(parserState, position, matchEnd -> {
			end[0] = matchEnd;
			return true;
		});
		return end[0];
	}

	@Override
	public String toString() {
		return getRecognizerStringRepresentation();
	}

	/** The matching logic of a step of the fluent language. */
	@FunctionalInterface
	private interface IStepLogic<S extends Enum<S>> {
		boolean run(ParserState<S> parserState, int position, IntPredicate next);
	}

	/** A recognizer created by the fluent language. */
	private static final class Step<S extends Enum<S>> extends RecognizerBase<S> {

		private final String description;

		private final IStepLogic<S> logic;

		private Step(String description, IStepLogic<S> logic) {
			this.description = description;
			this.logic = logic;
		}

		@Override
		boolean matchStep(ParserState<S> parserState, int position, IntPredicate next) {
			return logic.run(parserState, position, next);
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return description;
		}
	}

	private RecognizerBase<STATE> append(String description, IStepLogic<STATE> logic) {
		Step<STATE> step = new Step<>(description, logic);
		successors.add(step);
		return step;
	}

	private static boolean matchesAt(List<IToken> tokens, int index, ITokenMatcher matcher) {
		// Past the end the matcher is not consulted and the token counts as not matching.
		return index < tokens.size() && matcher.matches(tokens.get(index));
	}

	/** Returns the position after the matchers matched one token each, or {@link #NO_MATCH}. */
	private static int matchSequence(List<IToken> tokens, int position, ITokenMatcher[] matchers) {
		for (int i = 0; i < matchers.length; i++) {
			if (!matchesAt(tokens, position + i, matchers[i])) {
				return NO_MATCH;
			}
		}
		// With no matchers this is an empty match at position.
		return position + matchers.length;
	}

	private static ITokenMatcher anyOf(ITokenMatcher[] matchers) {
		return token -> {
			for (ITokenMatcher matcher : matchers) {
				if (matcher.matches(token)) {
					return true;
				}
			}
			return false;
		};
	}

	/** Returns the index of the next token matching the target, or {@link #NO_MATCH} at an unmatched '}'. */
	private static int findNext(List<IToken> tokens, int position, ITokenMatcher target) {
		// The target matches at any depth, also inside braces; only a '}' closing a brace opened
		// before position stops the search. Example: target ; in x ; } gives 1, in x } ; gives
		// NO_MATCH.
		int depth = 0;
		for (int i = position; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (target.matches(token)) {
				return i;
			}
			if (token.getType() == ETokenType.LBRACE) {
				depth++;
			} else if (token.getType() == ETokenType.RBRACE && --depth < 0) {
				return NO_MATCH;
			}
		}
		return NO_MATCH;
	}

	/**
	 * Returns the index of the next token matching {@code end} outside nesting, or {@link #NO_MATCH} at the token end
	 * or at a closing token without its opening one.
	 */
	private static int findNextWithNesting(List<IToken> tokens, int position, ITokenMatcher end,
			Collection<ETokenType> open, Collection<ETokenType> close) {
		int depth = 0;
		for (int i = position; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// Unlike findNext, end only matches at depth 0. It is tested before the nesting, so an
			// opening token can be the end.
			if (depth == 0 && end.matches(token)) {
				return i;
			}
			if (open.contains(token.getType())) {
				depth++;
			} else if (close.contains(token.getType()) && --depth < 0) {
				return NO_MATCH;
			}
		}
		return NO_MATCH;
	}

	private static String describe(String name, Object... arguments) {
		// List.of rejects null elements, so nullable arguments are passed through String.valueOf.
		return name + List.of(arguments);
	}

	/** Matches the tokens one after the other. */
	public RecognizerBase<STATE> sequence(ITokenMatcher... matchers) {
		return append(describe("sequence", (Object[]) matchers), (state, position, next) -> {
			int end = matchSequence(state.tokens, position, matchers);
			return end != NO_MATCH && next.test(end);
		});
	}

	/** Requires the sequence to follow, without consuming it. */
	public RecognizerBase<STATE> sequenceBefore(ITokenMatcher... matchers) {
		// The test receives position, not the sequence end, so nothing is consumed.
		return append(describe("sequenceBefore", (Object[]) matchers),
				(state, position, next) -> matchSequence(state.tokens, position, matchers) != NO_MATCH
						&& next.test(position));
	}

	/** Requires the sequence to follow, without consuming it. */
	public RecognizerBase<STATE> peekAhead(ITokenMatcher... matchers) {
		return sequenceBefore(matchers);
	}

	/** Requires one of the matchers to match the next token, without consuming it. */
	public RecognizerBase<STATE> peekAheadAnyOf(ITokenMatcher... matchers) {
		return append(describe("peekAheadAnyOf", (Object[]) matchers),
				(state, position, next) -> matchesAt(state.tokens, position, anyOf(matchers)) && next.test(position));
	}

	/** Requires the sequence not to follow. */
	public RecognizerBase<STATE> notFollowedBySequence(ITokenMatcher... matchers) {
		// With no matchers the empty sequence always matches, so this step always fails.
		return append(describe("notFollowedBySequence", (Object[]) matchers),
				(state, position, next) -> matchSequence(state.tokens, position, matchers) == NO_MATCH
						&& next.test(position));
	}

	/** Matches the sequence zero or one times (one first). */
	public RecognizerBase<STATE> optional(ITokenMatcher... matchers) {
		return append(describe("optional", (Object[]) matchers), (state, position, next) -> {
			int end = matchSequence(state.tokens, position, matchers);
			// && binds tighter than ||: the zero path is tried when the sequence does not match or
			// the rest of the rule rejects its end.
			return end != NO_MATCH && next.test(end) || next.test(position);
		});
	}

	/** Matches the sequence zero or more times, most first. */
	public RecognizerBase<STATE> repeated(ITokenMatcher... matchers) {
		return append(describe("repeated", (Object[]) matchers), (state, position, next) -> {
			List<Integer> ends = new ArrayList<>(List.of(position));
			int end;
			// The length check stops an empty sequence from matching forever at one position.
			// Example: for a a a with one matcher, ends 3, 2, 1 and 0 are offered in that order.
			while (matchers.length > 0 && (end = matchSequence(state.tokens, ends.getLast(), matchers)) != NO_MATCH) {
				ends.add(end);
			}
			for (int i = ends.size() - 1; i >= 0; i--) {
				if (next.test(ends.get(i))) {
					return true;
				}
			}
			return false;
		});
	}

	/** Skips up to the next token matching one of the matchers; fails at the end or at an unmatched '}'. */
	public RecognizerBase<STATE> skipBefore(ITokenMatcher... matchers) {
		return append(describe("skipBefore", (Object[]) matchers), (state, position, next) -> {
			int end = findNext(state.tokens, position, anyOf(matchers));
			return end != NO_MATCH && next.test(end);
		});
	}

	/** Skips up to and including the next token matching one of the matchers. */
	public RecognizerBase<STATE> skipAfter(ITokenMatcher... matchers) {
		return append(describe("skipAfter", (Object[]) matchers), (state, position, next) -> {
			int end = findNext(state.tokens, position, anyOf(matchers));
			// end + 1 consumes the found token, whereas skipBefore leaves it for the next step.
			return end != NO_MATCH && next.test(end + 1);
		});
	}

	/** Skips all following tokens that match one of the matchers. */
	public RecognizerBase<STATE> skipWhile(ITokenMatcher... matchers) {
		return append(describe("skipWhile", (Object[]) matchers), (state, position, next) -> {
			int end = position;
			while (matchesAt(state.tokens, end, anyOf(matchers))) {
				end++;
			}
			// This step never fails; with no matchers it consumes nothing.
			return next.test(end);
		});
	}

	/** If the next token is {@code open}, skips through the matching {@code close}; else matches empty. */
	public RecognizerBase<STATE> skipNested(ETokenType open, ETokenType close) {
		return skipNested(open, close, null);
	}

	/**
	 * Like {@link #skipNested(ETokenType, ETokenType)}, but tries the sub-recognizer at each position inside, so that
	 * what it parses becomes children.
	 */
	public RecognizerBase<STATE> skipNested(ETokenType open, ETokenType close,
			@Nullable RecognizerBase<STATE> subRecognizer) {
		return append(describe("skipNested", open, close), (state, position, next) -> {
			List<IToken> tokens = state.tokens;
			if (!matchesAt(tokens, position, open)) {
				// A missing opening token is an empty match, not a failure.
				return next.test(position);
			}
			int depth = 0;
			int i = position;
			while (i < tokens.size()) {
				// The sub-recognizer is not tried on the opening token, and only an advancing
				// match is taken. Tokens it consumed are not counted for nesting.
				if (subRecognizer != null && i > position) {
					int end = runRecognizer(subRecognizer, state, i);
					if (end > i) {
						i = end;
						continue;
					}
				}
				ETokenType type = tokens.get(i).getType();
				if (type == open) {
					depth++;
				} else if (type == close && --depth == 0) {
					// Example: ( a ( b ) ) x resumes at index 6, just after the matching close.
					return next.test(i + 1);
				}
				i++;
			}
			// An unclosed group fails the step.
			return false;
		});
	}

	/** Skips up to and including {@code end} outside nesting; fails at an unmatched closing token. */
	public RecognizerBase<STATE> skipAfterWithNesting(ITokenMatcher end, ETokenType open, ETokenType close) {
		return skipAfterWithNesting(end, List.of(open), List.of(close));
	}

	/** Skips up to and including {@code end} outside nesting; fails at an unmatched closing token. */
	public RecognizerBase<STATE> skipAfterWithNesting(ITokenMatcher end, List<ETokenType> open,
			List<ETokenType> close) {
		return append(describe("skipAfterWithNesting", end, open, close), (state, position, next) -> {
			int found = findNextWithNesting(state.tokens, position, end, open, close);
			return found != NO_MATCH && next.test(found + 1);
		});
	}

	/** Skips up to (excluding) {@code end} outside nesting; fails at an unmatched closing token. */
	public RecognizerBase<STATE> skipBeforeWithNesting(ITokenMatcher end, ETokenType open, ETokenType close) {
		return skipBeforeWithNesting(end, List.of(open), List.of(close));
	}

	/** Skips up to (excluding) {@code end} outside nesting; fails at an unmatched closing token. */
	public RecognizerBase<STATE> skipBeforeWithNesting(ITokenMatcher end, List<ETokenType> open,
			List<ETokenType> close) {
		return append(describe("skipBeforeWithNesting", end, open, close), (state, position, next) -> {
			int found = findNextWithNesting(state.tokens, position, end, open, close);
			return found != NO_MATCH && next.test(found);
		});
	}

	/** Makes the current position the name base for the names of nodes created later in the rule. */
	public RecognizerBase<STATE> markStart() {
		return append("markStart", (state, position, next) -> {
			// The mark is part of the snapshot, so a failing path drops it again.
			state.mark = position;
			return next.test(position);
		});
	}

	/** Opens a node without name; see {@link #createNode(EShallowEntityType, Object, Object)}. */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, @Nullable Object subtype) {
		return createNode(type, subtype, null);
	}

	/**
	 * Opens a node that starts where the rule started. Subtype and name may be a String, an {@link INameResolver}
	 * (resolved now) or null. Later parses add children to it.
	 */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, @Nullable Object subtype, @Nullable Object name) {
		return append(describe("createNode", type, String.valueOf(subtype)), (state, position, next) -> {
			// Resolvers that use the current position see the tokens consumed up to here. The node
			// starts at the rule start even when markStart moved the name base.
			state.setCurrentPosition(position);
			// parseOne resets mark to -1 for each rule, so without markStart names are resolved
			// from the rule start.
			int nameBase = state.mark >= 0 ? state.mark : state.ruleStart;
			state.node = new ShallowEntity(type, resolve(state, nameBase, subtype), resolve(state, nameBase, name),
					state.tokens, state.ruleStart);
			return next.test(position);
		});
	}

	private static @Nullable String resolve(ParserState<?> state, int nameBase, @Nullable Object value) {
		if (value instanceof INameResolver resolver) {
			return RecognizerUtils.resolveShallowEntityName(state.tokens, state, nameBase, resolver, false);
		}
		return value == null ? null : value.toString();
	}

	/** Ends the open node here and completes the rule. */
	public void endNode() {
		endNodeWithContinuation(null);
	}

	/** Ends the open node; the next parse step at the same level uses the given state once. */
	public void endNodeWithContinuation(@Nullable STATE continuationState) {
		append(describe("endNode", String.valueOf(continuationState)), (state, position, next) -> {
			// The acceptor in ParserState also ends an open node, so a rule without this step
			// still adds its node. Here the node ends before the rest of the rule runs.
			state.endNode(position);
			state.continuation = continuationState;
			return next.test(position);
		});
	}

	/** Ends the open node; the next parse step at the same level stays in the rule's state once. */
	void endNodeWithCurrentStateContinuation() {
		append("endNodeWithContinuation", (state, position, next) -> {
			state.endNode(position);
			// state.state is the state whose rules are being tried, set by parseOne.
			state.continuation = state.state;
			return next.test(position);
		});
	}

	/** Parses exactly one entity (with its continuations) in the state. */
	public RecognizerBase<STATE> parseOnce(STATE parseState) {
		return append(describe("parseOnce", parseState), (state, position, next) -> {
			// Entities parsed here become children of the open node; NO_MATCH fails this path.
			int end = state.parse(parseState, position, true);
			return end != NO_MATCH && next.test(end);
		});
	}

	/** Parses entities in the state as long as some rule matches. */
	public RecognizerBase<STATE> parseUntil(STATE parseState) {
		return append(describe("parseUntil", parseState),
				(state, position, next) -> next.test(state.parse(parseState, position, false)));
	}

	/** Parses entities in the state as long as some rule matches. */
	public RecognizerBase<STATE> parseMultiple(STATE parseState) {
		return parseUntil(parseState);
	}

	/** Requires the recognizer to match here, then continues after it. */
	public RecognizerBase<STATE> subRecognizer(RecognizerBase<STATE> recognizer) {
		// The rest of the rule becomes the sub-recognizer's continuation, so a later failure
		// backtracks into its alternatives.
		return append(describe("subRecognizer", recognizer), (state, position, next) -> recognizer.match(state,
				position, next::test));
	}

	/** Matches the recognizer zero or one times (one first). */
	public RecognizerBase<STATE> optionalSubRecognizer(RecognizerBase<STATE> recognizer) {
		return append(describe("optionalSubRecognizer", recognizer),
				(state, position, next) -> recognizer.match(state, position, next::test) || next.test(position));
	}

	/** Matches the recognizer zero or more times; an iteration that consumes nothing ends the repetition. */
	public RecognizerBase<STATE> repeatedSubRecognizer(RecognizerBase<STATE> recognizer) {
		return append(describe("repeatedSubRecognizer", recognizer),
				(state, position, next) -> matchRepeated(recognizer, state, position, next));
	}

	private static <S extends Enum<S>> boolean matchRepeated(RecognizerBase<S> recognizer, ParserState<S> state,
			int position, IntPredicate next) {
		// An iteration ending where it started is rejected, which stops endless recursion. More
		// iterations are tried first, then the path stopping here.
		return recognizer.match(state, position,
				end -> end > position && matchRepeated(recognizer, state, end, next)) || next.test(position);
	}

	/** Requires the recognizer to match here; consumes nothing and undoes what it did. */
	public RecognizerBase<STATE> preCondition(RecognizerBase<STATE> recognizer) {
		return append(describe("preCondition", recognizer), (state, position, next) -> {
			ParserState.Snapshot snapshot = state.snapshot();
			// end -> true takes the first path. Restoring is needed even on success, since match
			// only undoes effects when it fails.
			boolean matched = recognizer.match(state, position, end -> true);
			state.restore(snapshot);
			return matched && next.test(position);
		});
	}
}
