package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Holds the preprocessed tokens of some file (or other source) included either
 * into a fully preprocessed file, or into some macro expansion.
 */
public class IncludedTokens implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared sentinel. isEmpty() tests identity, so a new instance with an empty path and list is
	 * not empty.
	 */
	private static final IncludedTokens EMPTY = new IncludedTokens("", Collections.emptyList(), false);

	/** Uniform path pointing to the included file. */
	public final @NonNull String includedFileUniformPath;

	/** List of preprocessed included tokens. */
	public final @NonNull List<IToken> includedTokens;

	/** <code>true</code> if the included file is visible, <code>false</code> otherwise. */
	public final boolean includedFileIsVisible;

	/**
	 * Creates an instance for the includes of some file.
	 */
	public IncludedTokens(@NonNull String uniformPath,
						  @NonNull List<IToken> tokens, boolean includedFileIsVisible) {
		this.includedFileUniformPath = uniformPath;
		// Stored as passed without copying, so later changes to the caller's list show through.
		this.includedTokens = tokens;
		this.includedFileIsVisible = includedFileIsVisible;
	}

	/** An instance representing the fact that nothing was included. */
	public static IncludedTokens empty() {
		return EMPTY;
	}

	public boolean isEmpty() {
		// A deserialized copy of EMPTY is a different object, so it reports false here.
		return (this == EMPTY);
	}
}
