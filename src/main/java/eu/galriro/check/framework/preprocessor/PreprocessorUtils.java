package eu.galriro.check.framework.preprocessor;

import com.google.common.primitives.Ints;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** General utils for preprocessors. */
public final class PreprocessorUtils {

	/**
	 * Name of the VM Option that can be provided to Teamscale/Check Framework releases to set the maximum number of
	 * preprocessed tokens per file.
	 */
	public static final String PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME = "TEAMSCALE_PREPROCESSED_TOKENS_PER_FILE_LIMIT";

	/** Returns whether the given language has a preprocessor implementation. */
	public static boolean hasPreprocessor(ELanguage language) {
		return ELanguage.LANGUAGES_WITH_PREPROCESSOR.contains(language);
	}

	/** Returns the configured maximum number of preprocessed tokens per file. */
	private static int getPreprocessedTokensPerFileLimit() {
		// Falls back to ten million tokens when the system property is unset; a value that is set
		// but not an integer makes tryParse return null and trips the assertion below.
		String tokensLimitStr = System.getProperty(PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME, "10000000");
		Integer tokensLimit = Ints.tryParse(tokensLimitStr);
		CCSMAssert.isNotNull(tokensLimit,
				() -> "The VM Option " + PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME + " can't be parsed. Value: "
						+ tokensLimitStr);
		// Zero passes this check, so a limit of 0 clears every non-empty file; only negative
		// values are rejected.
		CCSMAssert.isTrue(tokensLimit >= 0, () -> "The VM Option " + PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME
				+ " must be a positive, non-zero integer. It is " + tokensLimit);
		return tokensLimit;
	}

	/**
	 * Resets the preprocessed tokens if the number of tokens exceeds the configured limit.
	 * 
	 * @param preprocessedTokens The list of preprocessed tokens, will be empty after calling this method,
	 *                           if the number of tokens exceeds the configured limit.
	 * @param uniformPath        The uniform path of the file, used for logging.
	 * 
	 * @return Returns true if the token limit was exceeded, false otherwise.
	 */
	public static boolean clearIfTokenNumberLimitExceeded(List<IToken> preprocessedTokens, String uniformPath) {
		// The limit is read on every call, so changing the system property takes effect without
		// restarting.
		int tokensLimit = getPreprocessedTokensPerFileLimit();
		int numberOfTokens = preprocessedTokens.size();
		// Strictly greater: a file with exactly the limit number of tokens is kept.
		if (numberOfTokens > tokensLimit) {
			// The caller's list is emptied in place, so every holder of this list sees no tokens
			// afterwards.
			preprocessedTokens.clear();
			LogManager.getLogger().warn("Preprocessing generated " + numberOfTokens + " tokens in "
					+ uniformPath + ". The limit is configured at " + tokensLimit + ". Ignoring content in this file.");
			return true;
		}
		return false;
	}

	/** @see PreprocessedTokenStreamUtils#isTokenMacroExpanded(IToken) */
	public static boolean isEntityMacroExpanded(ShallowEntity entity) {
		// Only the entity's first token decides, so an entity that starts in normal code and runs
		// into a macro expansion counts as not expanded.
		IToken startToken = entity.getAllTokensOfFile().get(entity.getStartTokenIndex());
		return PreprocessedTokenStreamUtils.isTokenMacroExpanded(startToken);
	}

	private PreprocessorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
