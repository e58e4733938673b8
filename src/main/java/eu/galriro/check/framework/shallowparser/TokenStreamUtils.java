package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for searching, splitting and copying token lists. Indices are list indices,
 * ranges are [start, end) and "not found" is -1. Nesting-aware methods ignore unmatched closing
 * tokens unless stated otherwise.
 */
public final class TokenStreamUtils {

	/** Marks "not found". */
	private static final int NOT_FOUND = -1;

	/** Returns whether the list starts with tokens of the given types. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, 0, types);
	}

	/** Returns whether a token in [start, end) has one of the given types. */
	public static boolean contains(List<IToken> tokens, int start, int end, ETokenType... types) {
		List<ETokenType> typeList = List.of(types);
		// The range must lie within the list, else subList throws. With no types nothing matches.
		return tokens.subList(start, end).stream().anyMatch(token -> typeList.contains(token.getType()));
	}

	/** Returns whether each of the given types occurs in the list. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		return containsAll(tokens, 0, tokens.size(), types);
	}

	/** Returns whether each of the given types occurs in [start, end). */
	public static boolean containsAll(List<IToken> tokens, int start, int end, ETokenType... types) {
		// With no types this is true, even for an empty range.
		for (ETokenType type : types) {
			if (!contains(tokens, start, end, type)) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether any of the given types occurs in the list. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return contains(tokens, 0, tokens.size(), types);
	}

	/** Returns whether the given types occur as consecutive tokens within [start, end). */
	public static boolean containsSequence(List<IToken> tokens, int start, int end, ETokenType... types) {
		// Searching the sub list keeps a sequence from running past end. With no types the result
		// is true, since index 0 always qualifies.
		return !firstTokenOfTypeSequences(tokens.subList(start, end), 0, types).isEmpty();
	}

	/** Returns the number of tokens of the given type. */
	public static int count(List<IToken> tokens, ETokenType type) {
		return findAll(tokens, type).size();
	}

	/** Returns the indices of all tokens of the given type. */
	public static List<Integer> findAll(List<IToken> tokens, ETokenType type) {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				indices.add(i);
			}
		}
		return indices;
	}

	/** Returns the index of the first token matched by the matcher, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, ITokenMatcher matcher) {
		return firstTokenMatching(tokens, 0, matcher);
	}

	/** Returns the index of the first token at or after start matched by the matcher, or -1. */
	public static int firstTokenMatching(List<IToken> tokens, int start, ITokenMatcher matcher) {
		// A negative start is clamped to 0; a start at or past the size gives -1.
		for (int i = Math.max(start, 0); i < tokens.size(); i++) {
			if (matcher.matches(tokens.get(i))) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the start indices (at or after start) of all occurrences of the type sequence. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int start, ETokenType... types) {
		List<Integer> indices = new ArrayList<>();
		// The bound keeps a sequence inside the list. A negative start is not clamped, but
		// hasTokenTypeSequence rejects those indices. With no types every index from start up to
		// and including the size is returned.
		for (int i = start; i + types.length <= tokens.size(); i++) {
			if (hasTokenTypeSequence(tokens, i, types)) {
				indices.add(i);
			}
		}
		return indices;
	}

	/**
	 * Walks backwards from start over tokens of the types first, second, first, ... and returns the
	 * index of the leftmost token of the first type, or -1 if the token at start has another type.
	 */
	public static int firstTokenOfAlternatingTypes(List<IToken> tokens, int start, ETokenType first,
			ETokenType second) {
		int result = NOT_FOUND;
		// Example: for tokens x s x s x, with x of type first and s of type second, and start 4,
		// the loop visits 4, 2 and 0 and returns 0. A start outside the list gives -1.
		for (int i = start; i >= 0 && i < tokens.size(); i -= 2) {
			if (tokens.get(i).getType() != first) {
				break;
			}
			result = i;
			// The check at 0 keeps get from reading index -1. A token of another type before a
			// first-type token ends the walk there.
			if (i == 0 || tokens.get(i - 1).getType() != second) {
				break;
			}
		}
		return result;
	}

	/** Returns the index of the first token in [start, end) with one of the types and the text, or -1. */
	public static int firstTokenOfTypeWithText(List<IToken> tokens, int start, int end, Set<ETokenType> types,
			String text) {
		// end may exceed the size; start must not be negative, else get throws.
		for (int i = start; i < end && i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (types.contains(token.getType()) && token.getText().equals(text)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the index of the closing token that matches an opening token just before start
	 * (start is just inside the group), or -1.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, ETokenType open, ETokenType close) {
		return findMatchingClosingToken(tokens, start, Set.of(open), Set.of(close));
	}

	/** As {@link #findMatchingClosingToken(List, int, ETokenType, ETokenType)}, with sets of types. */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, Set<ETokenType> open,
			Set<ETokenType> close) {
		return findMatching(tokens, start, 1, open, close);
	}

	/**
	 * Returns the index of the opening token that matches a closing token just after start (start is
	 * just inside the group; the search runs backwards), or -1.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int start, ETokenType open, ETokenType close) {
		return findMatchingOpeningToken(tokens, start, Set.of(open), Set.of(close));
	}

	/** As {@link #findMatchingOpeningToken(List, int, ETokenType, ETokenType)}, with sets of types. */
	public static int findMatchingOpeningToken(List<IToken> tokens, int start, Set<ETokenType> open,
			Set<ETokenType> close) {
		// Walking backwards, closing tokens deepen the nesting and an opening token ends the
		// search, so the sets are passed swapped.
		return findMatching(tokens, start, -1, close, open);
	}

	/** Walks in the given direction and returns the index of the unmatched end token, or -1. */
	private static int findMatching(List<IToken> tokens, int start, int step, Set<ETokenType> nest,
			Set<ETokenType> end) {
		int depth = 0;
		// Example: for ( a ( b ) c ) and start 1, the second ( gives depth 1, the first ) returns
		// to 0 and the ) at index 6 is returned. A start outside the list gives -1. A type in both
		// sets only counts as nesting.
		for (int i = start; i >= 0 && i < tokens.size(); i += step) {
			ETokenType type = tokens.get(i).getType();
			if (nest.contains(type)) {
				depth++;
			} else if (end.contains(type)) {
				if (depth == 0) {
					return i;
				}
				depth--;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the index of the first token at or after start that the matcher matches outside of
	 * nested open/close groups, or -1. The matcher is checked before the nesting.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, int start, ITokenMatcher matcher,
			List<ETokenType> open, List<ETokenType> close) {
		return findFirstTopLevelWithIndexPredicate(tokens, start, index -> matcher.matches(tokens.get(index)), open,
				close);
	}

	/**
	 * Returns the first index at or after start that fulfills the predicate outside of nested
	 * open/close groups, or -1. The predicate is checked before the nesting.
	 */
	public static int findFirstTopLevelWithIndexPredicate(List<IToken> tokens, int start,
			Predicate<Integer> predicate, List<ETokenType> open, List<ETokenType> close) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			// The depth changes after the test, so an opening token at top level can itself be
			// found. A closing token that ends a group is tested at depth 1 and cannot.
			if (depth == 0 && predicate.test(i)) {
				return i;
			}
			depth = nestingDepthAfter(tokens.get(i), depth, open, close);
		}
		return NOT_FOUND;
	}

	/** Returns the depth after the given token; unmatched closing tokens are ignored. */
	private static int nestingDepthAfter(IToken token, int depth, Collection<ETokenType> open,
			Collection<ETokenType> close) {
		if (open.contains(token.getType())) {
			return depth + 1;
		}
		if (close.contains(token.getType())) {
			// Clamping at 0 keeps a stray closing token from hiding the tokens after it from
			// top-level checks.
			return Math.max(0, depth - 1);
		}
		return depth;
	}

	/** Returns the list's size if the index is -1, else the index. */
	public static int endIndexIfNotFound(int index, List<IToken> tokens) {
		if (index == NOT_FOUND) {
			return tokens.size();
		}
		return index;
	}

	/** Returns the language of the first token. */
	public static ELanguage getLanguage(List<IToken> tokens) {
		// An empty list makes getFirst throw NoSuchElementException.
		return tokens.getFirst().getLanguage();
	}

	/** Returns the first token with the given text and one of the given types, or null. */
	public static @Nullable IToken getTokenByTypeAndText(List<IToken> tokens, String text, Set<ETokenType> types) {
		int index = firstTokenMatching(tokens, token -> types.contains(token.getType()) && token.getText().equals(text));
		if (index == NOT_FOUND) {
			return null;
		}
		return tokens.get(index);
	}

	/** Returns the tokens that start within the given character offsets (both inclusive). */
	public static List<IToken> getTokensBetween(List<IToken> tokens, int startOffset, int endOffset) {
		// Stream.toList is unmodifiable, so the result is copied into an ArrayList that callers
		// may change. Order follows the input, not the offsets.
		return new ArrayList<>(tokens.stream()
				.filter(token -> token.getOffset() >= startOffset && token.getOffset() <= endOffset).toList());
	}

	/** Returns whether the tokens from start on have the given types. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int start, ETokenType... types) {
		return hasTokenTypeSequence(tokens, start, List.of(types));
	}

	/** Returns whether the tokens from start on have the given types. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int start, List<ETokenType> types) {
		// This bound check replaces per-token range checks. With no types any start from 0 to the
		// size gives true.
		if (start < 0 || start + types.size() > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.size(); i++) {
			if (tokens.get(start + i).getType() != types.get(i)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the index of the first token with the given character offset, or -1. */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		// Only a token starting exactly at the offset matches; an offset inside a token gives -1.
		return firstTokenMatching(tokens, token -> token.getOffset() == offset);
	}

	/** Splits the list at each token of the given type (dropped); empty parts are kept. */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType separator) {
		// Without nesting types the depth stays 0, so every separator splits.
		return splitWithNesting(tokens, separator, List.of(), List.of());
	}

	/** Splits at separators outside of nested open/close groups; empty parts are kept. */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator, ETokenType open,
			ETokenType close) {
		return splitWithNesting(tokens, separator, List.of(open), List.of(close));
	}

	/** Splits at separators outside of nested open/close groups; empty parts are kept. */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator,
			List<ETokenType> open, List<ETokenType> close) {
		List<List<IToken>> parts = new ArrayList<>();
		List<IToken> part = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens) {
			// The separator is tested before nesting, so a separator type that is also an opening
			// type splits instead of nesting. Example: a , ( b , c ) , gives [a], [( b , c )] and
			// an empty part.
			if (depth == 0 && token.getType() == separator) {
				parts.add(part);
				part = new ArrayList<>();
				continue;
			}
			depth = nestingDepthAfter(token, depth, open, close);
			part.add(token);
		}
		// The last part is always added: k top-level separators give k + 1 parts, and an empty
		// list gives one empty part.
		parts.add(part);
		return parts;
	}

	/**
	 * Splits at separators outside of nested open/close groups and halts at the first unmatched
	 * closing token, e.g. the ")" ending an argument list. Returns the parts (none for an empty
	 * list or one starting with the halting token) and the index where it halted (or the size).
	 */
	public static Pair<List<List<IToken>>, Integer> splitWithNestingHalting(List<IToken> tokens,
			ETokenType separator, List<ETokenType> open, List<ETokenType> close) {
		int end = 0;
		int depth = 0;
		while (end < tokens.size()) {
			// Only a closing token at depth 0 halts; ones inside a group are consumed. Example: a
			// , ( b ) ) c halts at index 5 with parts [a] and [( b )].
			if (depth == 0 && close.contains(tokens.get(end).getType())) {
				break;
			}
			depth = nestingDepthAfter(tokens.get(end), depth, open, close);
			end++;
		}
		List<List<IToken>> parts = new ArrayList<>();
		// Skipping the split for an empty prefix yields no parts rather than one empty part.
		if (end > 0) {
			parts = splitWithNesting(tokens.subList(0, end), separator, open, close);
		}
		return new Pair<>(parts, end);
	}

	/** Returns the tokens after the first token of type start up to the next token of type end (or the list end). */
	public static List<IToken> tokensBetween(List<IToken> tokens, ETokenType start, ETokenType end) {
		int startIndex = firstTokenMatching(tokens, start);
		if (startIndex == NOT_FOUND) {
			return new ArrayList<>();
		}
		// The end token is searched without nesting: ( a ( b ) c ) with ( and ) gives a ( b.
		int endIndex = endIndexIfNotFound(firstTokenMatching(tokens, startIndex + 1, end), tokens);
		// Copied so the result does not depend on the input list, as a subList view would.
		return new ArrayList<>(tokens.subList(startIndex + 1, endIndex));
	}

	/** Returns the tokens strictly inside the first open token and its matching close token (empty if none). */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, ETokenType open, ETokenType close) {
		return tokensBetweenWithNesting(tokens, 0, open, close);
	}

	/**
	 * Returns the tokens strictly inside the first open token at or after start and its matching
	 * close token (empty if none).
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int start, ETokenType open,
			ETokenType close) {
		int openIndex = firstTokenMatching(tokens, start, open);
		if (openIndex == NOT_FOUND) {
			return new ArrayList<>();
		}
		// The search starts just inside the group, as findMatchingClosingToken expects. An
		// unclosed group gives the same empty list as no group.
		int closeIndex = findMatchingClosingToken(tokens, openIndex + 1, open, close);
		if (closeIndex == NOT_FOUND) {
			return new ArrayList<>();
		}
		return new ArrayList<>(tokens.subList(openIndex + 1, closeIndex));
	}

	/** Creates a token of the given type and text at the position and origin of the reference token. */
	public static IToken createToken(IToken reference, String text, ETokenType type) {
		// Every created token takes the reference's offset and line, so copies share one position
		// and indexOfByOffset finds only the first of them.
		return reference.newToken(type, reference.getOffset(), reference.getLineNumber(), text,
				reference.getOriginId());
	}

	/** Copies the tokens (types and texts) to the position and origin of the reference token. */
	public static List<IToken> copyTokens(IToken reference, List<IToken> tokens) {
		return new ArrayList<>(
				tokens.stream().map(token -> createToken(reference, token.getText(), token.getType())).toList());
	}

	/**
	 * Returns the origin id that best names where the tokens come from: the most frequent origin
	 * that is not an internal marker such as "##macro##", or null if there is none.
	 */
	public static @Nullable String determineMostSpecificOrigin(List<IToken> tokens) {
		// Null origins are dropped before grouping, which rejects null keys. Example: origins a,
		// ##macro##, b, b and null give b.
		return tokens.stream().map(IToken::getOriginId)
				.filter(origin -> origin != null && !origin.startsWith("##"))
				.collect(Collectors.groupingBy(origin -> origin, LinkedHashMap::new, Collectors.counting()))
				.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
	}

	/** This class is only a collection of methods and may not be instantiated. */
	private TokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
