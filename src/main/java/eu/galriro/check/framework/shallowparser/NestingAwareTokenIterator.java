package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over a token list from a start index and tracks the nesting depth given by opening and
 * closing token types. Opening and closing tokens belong to the outer level; unmatched closing
 * tokens are ignored.
 */
public class NestingAwareTokenIterator implements Iterator<IToken> {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The types that open a nesting level. */
	private final List<ETokenType> openTypes;

	/** The types that close a nesting level. */
	private final List<ETokenType> closeTypes;

	/** The index of the next token. */
	private int nextIndex;

	/** The nesting depth after the last returned token. */
	private int depth;

	/** The nesting depth of the last returned token. */
	private int currentDepth;

	/** Constructor. */
	public NestingAwareTokenIterator(List<IToken> tokens, int start, List<ETokenType> openTypes,
			List<ETokenType> closeTypes) {
		this.tokens = tokens;
		this.nextIndex = start;
		this.openTypes = openTypes;
		this.closeTypes = closeTypes;
	}

	@Override
	public boolean hasNext() {
		return nextIndex < tokens.size();
	}

	@Override
	public IToken next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		IToken token = tokens.get(nextIndex++);
		if (openTypes.contains(token.getType())) {
			// An opening token reports the depth before it, so a top-level ( is itself top level.
			// For "f ( x )", the depths are 0, 0, 1 and 0.
			currentDepth = depth++;
		} else if (closeTypes.contains(token.getType())) {
			// The depth never drops below zero, so an unmatched closer does not shift later
			// tokens. A closer reports the depth after closing.
			depth = Math.max(0, depth - 1);
			currentDepth = depth;
		} else {
			currentDepth = depth;
		}
		return token;
	}

	/** Returns the index of the last returned token. */
	public int getCurrentIndex() {
		// Before the first call to next this is start - 1.
		return nextIndex - 1;
	}

	/** Returns whether the last returned token is outside of all nesting levels. */
	public boolean isTopLevel() {
		// Depth counts from the start index, so openers before start are not taken into account.
		return currentDepth == 0;
	}
}
