package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Computes the name (or subtype) of an entity when a recognizer creates it. The start offset is the name base: the
 * position of the last {@code markStart()} of the rule, or the rule's start; the parser state knows the current
 * position.
 */
@FunctionalInterface
public interface INameResolver {

	/** Returns the name, or null for none. */
	@Nullable
	String resolveName(ParserState<?> state, List<IToken> tokens, int startOffset, boolean extractStringContent);

	/** No name at all. */
	static INameResolver noName() {
		return (state, tokens, start, extract) -> null;
	}

	/** A fixed name. */
	static INameResolver ofString(String name) {
		return (state, tokens, start, extract) -> name;
	}

	/** The text of the token at the name base. */
	static INameResolver firstMatchedTokenText() {
		return ofIndex(0);
	}

	/** The text of the token after the name base (it need not be consumed yet). */
	static INameResolver secondMatchedTokenText() {
		return ofIndex(1);
	}

	/** The text of the token at the given index relative to the name base. */
	static INameResolver ofIndex(int index) {
		// An index past either end of the list gives null instead of an exception.
		return (state, tokens, start, extract) -> text(tokens, start + index, extract);
	}

	/** The text of the last consumed token. */
	static INameResolver previousTokenText() {
		// At current position 0 the index is -1 and the name is null.
		return (state, tokens, start, extract) -> text(tokens, state.getCurrentPosition() - 1, extract);
	}

	/**
	 * The texts, joined without separator, of the tokens from the name base plus {@code startOffset} up to and
	 * including the current position plus {@code endOffset} (so -1 is the last consumed token). An empty range gives
	 * the empty string.
	 */
	static INameResolver ofRange(int startOffset, int endOffset) {
		return (state, tokens, start, extract) -> {
			StringBuilder name = new StringBuilder();
			// Example: name base 3, current position 6 and ofRange(0, -1) join tokens 3 to 5. Both
			// bounds are clamped to the list.
			int end = Math.min(tokens.size() - 1, state.getCurrentPosition() + endOffset);
			for (int i = Math.max(0, start + startOffset); i <= end; i++) {
				name.append(text(tokens, i, extract));
			}
			return name.toString();
		};
	}

	/** Returns the token text at the index, null if there is no such token; string quotes removed if asked. */
	private static @Nullable String text(List<IToken> tokens, int index, boolean extractStringContent) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		String text = tokens.get(index).getText();
		// Only the first character is checked; the last is removed regardless. The length check
		// keeps a lone quote from failing substring.
		if (extractStringContent && text.length() >= 2 && (text.startsWith("\"") || text.startsWith("'"))) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}
}
