package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * A pattern on token lists, built up fluently (each builder method returns this pattern).
 * The elements given to the builder methods may be {@link ETokenType}s, {@link ITokenMatcher}s,
 * other {@link TokenPattern}s or collections of {@link ETokenType}s. Each builder call adds one
 * element, to which a following {@link #group(int)} call refers. Matching backtracks like a
 * regular expression: repetitions are greedy but give back tokens if the rest does not match.
 */
public class TokenPattern {

	/** The elements of this pattern, matched one after the other. */
	private final List<IElement> elements = new ArrayList<>();

	/** Creates an empty pattern, which matches the empty token sequence. */
	public static TokenPattern of() {
		return new TokenPattern();
	}

	/** Creates a pattern matching one token with the given text (of any type). */
	public static TokenPattern text(String text) {
		return of().tokenText(text);
	}

	/** Matches each of the given elements once, in order. */
	public TokenPattern sequence(Object... parts) {
		// Wrapping the parts into one element lets a following group(int) cover the whole
		// sequence.
		return add(sequenceOf(parts));
	}

	/** Matches the sequence of the given elements zero or more times (greedy). */
	public TokenPattern repeated(Object... parts) {
		IElement body = sequenceOf(parts);
		return add((matching, position, next) -> repeat(body, matching, position, next));
	}

	/** Matches the sequence of the given elements zero or one time (greedy). */
	public TokenPattern optional(Object... parts) {
		IElement body = sequenceOf(parts);
		// The body is tried first and skipping it second, so the optional part is greedy but given
		// up if the rest fails.
		return add((matching, position, next) -> body.match(matching, position, next) || next.test(position));
	}

	/** Matches exactly one of the given elements, tried in the given order. */
	public TokenPattern alternative(Object... parts) {
		List<IElement> alternatives = Arrays.stream(parts).map(TokenPattern::toElement).toList();
		// Each part is one alternative. A later part is tried only if an earlier one cannot be
		// completed by the rest of the pattern. Pass a TokenPattern for a multi-token alternative.
		return add((matching, position, next) -> alternatives.stream()
				.anyMatch(alternative -> alternative.match(matching, position, next)));
	}

	/**
	 * Adds the tokens matched by the preceding element to the group with the given index. Groups
	 * accumulate: several elements (or repetitions) may add to the same group.
	 */
	public TokenPattern group(int index) {
		// Wraps the element just added. Called before any builder method, removeLast throws. The
		// capture is made inside the continuation, so it records the end the rest of the pattern
		// accepts.
		IElement element = elements.removeLast();
		return add((matching, position, next) -> element.match(matching, position,
				end -> matching.capture(index, position, end, next)));
	}

	/**
	 * Matches a balanced token sequence from the opening token up to and including its closing
	 * token. If the next token is no opening token, this matches nothing if optional, else fails.
	 */
	public TokenPattern skipNested(ETokenType open, ETokenType close, boolean optional) {
		return add((matching, position, next) -> {
			if (position < matching.tokens.size() && matching.tokens.get(position).getType() == open) {
				// The search starts after the opening token. An unbalanced opening token yields -1
				// and fails even when optional.
				int closeIndex = TokenStreamUtils.findMatchingClosingToken(matching.tokens, position + 1, open, close);
				return closeIndex != -1 && next.test(closeIndex + 1);
			}
			return optional && next.test(position);
		});
	}

	/** Skips all tokens up to and including the first token matched by the given matcher. */
	public TokenPattern skipTo(ITokenMatcher matcher) {
		return add((matching, position, next) -> {
			// Only the first occurrence is tried; there is no backtracking to later ones.
			int index = TokenStreamUtils.firstTokenMatching(matching.tokens, position, matcher);
			return index != -1 && next.test(index + 1);
		});
	}

	/** Skips all tokens up to, but excluding, the first token of the given type. */
	public TokenPattern skipUntil(ETokenType terminator) {
		return add((matching, position, next) -> {
			// The continuation starts at the terminator itself, so the next element sees it.
			int index = TokenStreamUtils.firstTokenMatching(matching.tokens, position, terminator);
			return index != -1 && next.test(index);
		});
	}

	/** Matches any single token. */
	public TokenPattern anyToken() {
		return add(single(token -> true));
	}

	/** Matches one token with exactly the given text. */
	public TokenPattern tokenText(String text) {
		return add(single(token -> text.equals(token.getText())));
	}

	/** Matches nothing, but only at the start of the matched token list. */
	public TokenPattern beginningOfStream() {
		return add((matching, position, next) -> position == 0 && next.test(position));
	}

	/** Matches nothing, but only at the end of the matched token list. */
	public TokenPattern endOfStream() {
		return add((matching, position, next) -> position == matching.tokens.size() && next.test(position));
	}

	/** Matches nothing, but only if the sequence of the given elements does not end here. */
	public TokenPattern notPrecededBy(Object... parts) {
		IElement body = sequenceOf(parts);
		// Without sub-patterns, each element spans one token, so only starts just before the position can match.
		boolean fixedWidth = Arrays.stream(parts).noneMatch(part -> part instanceof TokenPattern);
		// Only sequences ending exactly at the position count. Starts before 0 are clipped. With
		// sub-patterns, every start from 0 is tried.
		return add((matching, position, next) -> !matching.lookAround(() -> IntStream
				.rangeClosed(fixedWidth ? Math.max(0, position - parts.length) : 0, position)
				.anyMatch(start -> body.match(matching, start, end -> end == position))) && next.test(position));
	}

	/** Matches nothing, but only if the sequence of the given elements does not start here. */
	public TokenPattern notFollowedBy(Object... parts) {
		IElement body = sequenceOf(parts);
		// Any end is accepted, so any match of the body starting here rejects the position.
		return add((matching, position, next) -> !matching.lookAround(() -> body.match(matching, position, end -> true))
				&& next.test(position));
	}

	/** Returns the match starting at the first token of the given list, or null. */
	public @Nullable TokenPatternMatch matchAtStartOf(List<IToken> tokens) {
		// The match may stop before the end of the list.
		return match(tokens, 0, false);
	}

	/** Returns the match that covers the whole given list, or null. */
	public @Nullable TokenPatternMatch matchFully(List<IToken> tokens) {
		return match(tokens, 0, true);
	}

	/** Returns the match at the first start index where this pattern matches, or null. */
	public @Nullable TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		// An empty list gives null, even for a pattern that matches the empty sequence.
		for (int start = 0; start < tokens.size(); start++) {
			TokenPatternMatch match = match(tokens, start, false);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns the matches found from left to right, each search continuing after the last match. */
	public List<TokenPatternMatch> findNonOverlappingMatches(List<IToken> tokens) {
		List<TokenPatternMatch> matches = new ArrayList<>();
		int start = 0;
		while (start < tokens.size()) {
			TokenPatternMatch match = match(tokens, start, false);
			if (match == null) {
				start++;
			} else {
				matches.add(match);
				// A zero-length match still advances by one, so the loop always ends.
				start = Math.max(match.getEndIndex(), start + 1);
			}
		}
		return matches;
	}

	/** Returns the match at the stream's current position, or null. The stream is not advanced. */
	public @Nullable TokenPatternMatch matchAtCurrentPosition(TokenStream stream) {
		return match(stream.getTokens(), stream.getPosition(), false);
	}

	/** Matches this pattern from the given start; if fully, the match must reach the list's end. */
	private @Nullable TokenPatternMatch match(List<IToken> tokens, int start, boolean fully) {
		Matching matching = new Matching(tokens);
		// An array carries the end out of the lambda. The last write is the accepted end, because
		// matching stops at the first true.
		int[] end = new int[1];
		boolean matched = matchFrom(elements, 0, matching, start, position -> {
			end[0] = position;
			return !fully || position == tokens.size();
		});
		if (!matched) {
			return null;
		}
		return new TokenPatternMatch(tokens, end[0], matching.captures);
	}

	/** Adds the given element. */
	private TokenPattern add(IElement element) {
		elements.add(element);
		return this;
	}

	/** Matches the elements from the given element index on, then the continuation. */
	private static boolean matchFrom(List<IElement> elements, int elementIndex, Matching matching, int position,
			IntPredicate next) {
		if (elementIndex == elements.size()) {
			// All elements are matched, so the outer continuation decides.
			return next.test(position);
		}
		return elements.get(elementIndex).match(matching, position,
				end -> matchFrom(elements, elementIndex + 1, matching, end, next));
	}

	/** Greedy repetition; an iteration that consumes nothing ends the repetition. */
	private static boolean repeat(IElement body, Matching matching, int position, IntPredicate next) {
		// Requiring end > position stops endless recursion when the body can match zero tokens.
		return body.match(matching, position, end -> end > position && repeat(body, matching, end, next))
				|| next.test(position);
	}

	/** Creates the element for the given elements in sequence. */
	private static IElement sequenceOf(Object... parts) {
		List<IElement> partElements = Arrays.stream(parts).map(TokenPattern::toElement).toList();
		return (matching, position, next) -> matchFrom(partElements, 0, matching, position, next);
	}

	/** Converts a builder argument into an element. */
	private static IElement toElement(Object part) {
		if (part instanceof TokenPattern pattern) {
			// The sub-pattern's list is read at match time, so elements added to it later also
			// apply here.
			return (matching, position, next) -> matchFrom(pattern.elements, 0, matching, position, next);
		}
		if (part instanceof ITokenMatcher matcher) {
			return single(matcher);
		}
		if (part instanceof Collection<?> types) {
			return single(token -> types.contains(token.getType()));
		}
		// Unsupported arguments fail while the pattern is built, not while it is matched.
		throw new IllegalArgumentException("Unsupported token pattern element: " + part);
	}

	/** Creates an element matching one token. */
	private static IElement single(ITokenMatcher matcher) {
		// A position at the end of the list fails instead of throwing.
		return (matching, position, next) -> position < matching.tokens.size()
				&& matcher.matches(matching.tokens.get(position)) && next.test(position + 1);
	}

	/** One element of a pattern. */
	@FunctionalInterface
	private interface IElement {

		/**
		 * Matches this element at the given position and calls the continuation with each possible
		 * end position (in order of preference) until it returns true.
		 */
		boolean match(Matching matching, int position, IntPredicate next);
	}

	/** The state of one matching attempt: the tokens and the group captures made so far. */
	private static class Matching {

		/** The matched tokens. */
		private final List<IToken> tokens;

		/** The captures as (group index, start index, end index), in matching order. */
		private final List<int[]> captures = new ArrayList<>();

		/** Constructor. */
		private Matching(List<IToken> tokens) {
			this.tokens = tokens;
		}

		/** Records a capture and continues; the capture is dropped if the continuation fails. */
		private boolean capture(int group, int start, int end, IntPredicate next) {
			captures.add(new int[] { group, start, end });
			if (next.test(end)) {
				return true;
			}
			// Removing the capture leaves no trace of branches given up during backtracking.
			captures.removeLast();
			return false;
		}

		/** Runs a zero-width check, dropping any captures it makes. */
		private boolean lookAround(BooleanSupplier check) {
			int capturesBefore = captures.size();
			boolean result = check.getAsBoolean();
			// Captures are dropped even on success, because a look-around must not add group
			// tokens.
			captures.subList(capturesBefore, captures.size()).clear();
			return result;
		}
	}
}
