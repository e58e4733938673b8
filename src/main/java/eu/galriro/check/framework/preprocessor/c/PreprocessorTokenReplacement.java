package eu.galriro.check.framework.preprocessor.c;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Class to return a token in the source code that was preprocessed. A
 * replacement can have the corresponding tokens in form of a list which are the
 * replacement tokens or a corresponding error message, if no replacement should
 * be done. It may hold two tokens in case of source code changes, as it is
 * possible that one removes one token from the source code, like an expanded
 * #define, and one or more at the same time, if like in usual macros one is
 * replaced with multiple.
 */
@IndexValueClass
public class PreprocessorTokenReplacement implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** The replacement tokens if they are available */
	final List<IToken> replacementTokens;

	/**
	 * The index in the original (to be preprocessed) token list, at which the
	 * replacement should start
	 */
	public final int originalTokensStartIndex;

	/**
	 * The index in the original (to be preprocessed) token list, at which the
	 * replacement should end
	 */
	public final int originalTokensEndIndex;

	/**
	 * class holding all the information about the usage of some preprocessor
	 * directive. It is not serialized.
	 */
	public final transient CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation;

	/**
	 * A potential error message, if something went wrong during preprocessing (if
	 * set, then the tokens are ignored)
	 */
	public final @Nullable String errorMessage;

	/**
	 * Creates a new {@link PreprocessorTokenReplacement} with given tokens.
	 *
	 * @param replacementTokens
	 *            the tokens that should be used as replacement
	 * @param originalTokensStartIndex
	 *            see {@link #originalTokensStartIndex}
	 * @param originalTokensEndIndex
	 *            see {@link #originalTokensEndIndex}
	 */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		this(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation, null);
	}

	/** Constructor. */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation,
			@Nullable String errorMessage) {
		// The list is kept as given, not copied; setTokensOriginAndOffset later writes into it, so
		// it must be mutable.
		this.replacementTokens = replacementTokens;
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
		this.errorMessage = errorMessage;

		// The range is half-open [start, end); start == end means an insertion at start.
		CCSMAssert.isTrue(originalTokensStartIndex <= originalTokensEndIndex,
				"replacement start must be smaller or equal to end");
		// Tokens can only be put in place of at least one original token, never inserted into an
		// empty range.
		CCSMAssert.isTrue(originalTokensStartIndex < originalTokensEndIndex || replacementTokens.isEmpty(),
				"replacementList must be empty if start equal to end");
	}

	public static PreprocessorTokenReplacement createSingleTokenRemoval(int originalTokenIndex) {
		return new PreprocessorTokenReplacement(Collections.emptyList(), originalTokenIndex, originalTokenIndex + 1,
				new CPreprocessor.PreprocessorUsageInformation());
	}
	
	/**
	 * Creates a {@link PreprocessorTokenReplacement} holding the given error
	 * message and an index to the to be removed token. The tokens themselves can
	 * then be ignored as they will not be added to the final list of tokens.
	 */

	static PreprocessorTokenReplacement createSingleTokenRemovalWithError(String errorMessage, int tokenIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, tokenIndex + 1,
				preprocessorUsageInformation, errorMessage);
	}

	/**
	 * Creates a {@link PreprocessorTokenReplacement} holding the given error
	 * message and an index range to the tokens to be removed. The tokens themselves
	 * can then be ignored as they will not be added to the final list of tokens.
	 */
	static PreprocessorTokenReplacement createTokensRemovalWithError(String errorMessage,
			UnmodifiableList<String> includeHierarchy, int tokenIndex, int endTokenIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		// An error removal has to cover at least one token.
		Preconditions.checkArgument(endTokenIndex > tokenIndex);
		return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, endTokenIndex,
				preprocessorUsageInformation, errorMessage);
	}
	
	/**
	 * Returns null if no token is replaced
	 */
	public @Nullable TextRegionLocation buildLocationForReplacedTokens(List<IToken> tokens, String uniformPath) {
		// An empty range replaces nothing, so there is no location to report.
		if (originalTokensStartIndex == originalTokensEndIndex) {
			return null;
		}
		IToken firstReplacedToken = tokens.get(originalTokensStartIndex);
		IToken lastReplacedToken = tokens.get(originalTokensEndIndex - 1);
		// The end offset is exclusive, just past the last replaced character.
		return new TextRegionLocation(uniformPath, firstReplacedToken.getOffset(),
				(lastReplacedToken.getOffset() + lastReplacedToken.getText().length()),

				firstReplacedToken.getLineNumber(), lastReplacedToken.getLineNumber()
						+ StringUtils.countLines(lastReplacedToken.getText()) - 1);
	}

	public boolean replacesOriginalTokenIndex(int originalTokenIndex) {
		// Half-open range check: for start 4 and end 6, indices 4 and 5 are covered and 6 is not.
		return originalTokensStartIndex <= originalTokenIndex && originalTokensEndIndex > originalTokenIndex;
	}

	public int countReplacedTokens() {
		return originalTokensEndIndex - originalTokensStartIndex;
	}

	/**
	 * Set the information of the first replaced original token for all expansion
	 * tokens, as they otherwise break location information.
	 */
	void setTokensOriginAndOffset(IToken originalSourceToken) {
		// All tokens take the first replaced token's offset and line, and their origin becomes
		// "##macro##".
		for (int i = 0; i < replacementTokens.size(); i++) {
			IToken expansionToken = replacementTokens.get(i);
			replacementTokens.set(i, expansionToken.newToken(expansionToken.getType(),
					originalSourceToken.getOffset(), originalSourceToken.getLineNumber(),
					expansionToken.getText(), "##macro##"));
		}
	}


	public UnmodifiableList<IToken> getReplacementTokens() {
		// Returns an unmodifiable copy, so callers cannot change the list that
		// setTokensOriginAndOffset rewrites.
		return CollectionUtils.asUnmodifiable(new ArrayList<>(replacementTokens));
	}

}
