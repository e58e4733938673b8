package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** A token list with a current position, consumed step by step. */
public class TokenStream {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The index of the current token. */
	private int position;

	/** Constructor. */
	public TokenStream(List<IToken> tokens, int position) {
		// The list is stored as given, not copied, so later changes to it show through the stream.
		this.tokens = tokens;
		this.position = position;
	}

	/** Returns the current token, or null if the stream is exhausted. */
	public @Nullable IToken peekCurrent() {
		if (isExhausted()) {
			return null;
		}
		return tokens.get(position);
	}

	/** Moves the position forward by the given number of tokens. */
	public void advancePosition(int count) {
		// There is no bounds check; the position may run past the end, and isExhausted still
		// reports that as exhausted.
		position += count;
	}

	/** Returns whether no tokens are left. */
	public boolean isExhausted() {
		return position >= tokens.size();
	}

	/** Returns all tokens of the stream. */
	List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the index of the current token. */
	int getPosition() {
		return position;
	}
}
