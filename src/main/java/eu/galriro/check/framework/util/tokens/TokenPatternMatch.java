package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A match of a {@link TokenPattern}: gives access to the tokens captured by its groups. A group
 * holds the tokens of all its captures, in matching order.
 */
public class TokenPatternMatch {

	/** The list the pattern was matched on. */
	private final List<IToken> tokens;

	/** The index after the last matched token. */
	private final int endIndex;

	/** The captures as (group index, start index, end index), in matching order. */
	private final List<int[]> captures;

	/** Constructor. */
	TokenPatternMatch(List<IToken> tokens, int endIndex, List<int[]> captures) {
		this.tokens = tokens;
		this.endIndex = endIndex;
		// The captures list is stored as given, without a copy.
		this.captures = captures;
	}

	/** Returns the index after the last matched token. */
	int getEndIndex() {
		return endIndex;
	}

	/** Returns the tokens of the given group (empty if it captured nothing). */
	public List<IToken> groupTokens(int group) {
		List<IToken> result = new ArrayList<>();
		for (int[] capture : captures) {
			if (capture[0] == group) {
				// Several captures of one group are joined in capture order. Overlapping captures
				// repeat tokens.
				result.addAll(tokens.subList(capture[1], capture[2]));
			}
		}
		return result;
	}

	/** Returns the texts of the tokens of the given group. */
	public List<String> groupTexts(int group) {
		return groupTokens(group).stream().map(IToken::getText).toList();
	}

	/** Returns the texts of the tokens of the given group, joined without separator. */
	public String groupString(int group) {
		return groupTokens(group).stream().map(IToken::getText).collect(Collectors.joining());
	}

	/** Returns the number of tokens of the given group, or empty if it captured no tokens. */
	public Optional<Integer> groupTokenCount(int group) {
		int count = groupTokens(group).size();
		// A group whose captures were all zero-length counts as missing.
		return count == 0 ? Optional.empty() : Optional.of(count);
	}

	/** Returns whether the given group captured any tokens. */
	public boolean hasGroup(int group) {
		return !groupTokens(group).isEmpty();
	}

	/**
	 * Returns the tokens after the last token of the first group and before the first token of the
	 * second group (empty if a group is missing).
	 */
	public List<IToken> tokensBetweenGroupsExclusive(int firstGroup, int secondGroup) {
		// Empty captures are ignored. If group 1 covers indices 0..2 and group 2 covers 3..5,
		// start is 2 and end is 3, so only token 2 is returned.
		int start = captures.stream().filter(c -> c[0] == firstGroup && c[2] > c[1]).mapToInt(c -> c[2]).max()
				.orElse(-1);
		int end = captures.stream().filter(c -> c[0] == secondGroup && c[2] > c[1]).mapToInt(c -> c[1]).min()
				.orElse(-1);
		// A second group that begins before the first ends gives an empty list.
		if (start == -1 || end < start) {
			return new ArrayList<>();
		}
		// A fresh list, so callers may change it.
		return new ArrayList<>(tokens.subList(start, end));
	}
}
