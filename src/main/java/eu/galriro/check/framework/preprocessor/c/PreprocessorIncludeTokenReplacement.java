/*
 * Extends a token replacement with the uniform path of the included file and a visibility flag,
 * keeping the base class's index range, usage information and optional error message.
 */
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.conqat.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Like {@link PreprocessorTokenReplacement}, that holds information about a file in the source code that should be included
 * instead of the original tokens.
 */
@IndexValueClass public class PreprocessorIncludeTokenReplacement extends PreprocessorTokenReplacement {
	
	/** Version. */
	private static final long serialVersionUID = 1L;

	/**
	 * The included file's uniform path; both constructors take it as non-null.
	 */
	public final @NonNull String uniformPathOfIncludedFile;
	
	/**
	 * Stored exactly as the caller passes it; nothing in this class reads it.
	 */
	public final boolean includedFileIsVisible;
	
	/** Constructor. */
	PreprocessorIncludeTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex, int originalTokensEndIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation, @NonNull String uniformPathOfIncludedFile, boolean includedFileIsVisible) {
		// The base constructor asserts start ≤ end and that the token list is empty when start
		// equals end, so an include that covers no original tokens must pass no tokens.
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		this.uniformPathOfIncludedFile = uniformPathOfIncludedFile;
		this.includedFileIsVisible = includedFileIsVisible;
	}


	/** Constructor. */
	PreprocessorIncludeTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex, int originalTokensEndIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation, String errorMessage,
			@NonNull String uniformPathOfIncludedFile, boolean includedFileIsVisible) {
		// With an error message set, the replacement tokens are ignored, but the included file's
		// path and visibility are still recorded.
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation, errorMessage);
		this.uniformPathOfIncludedFile = uniformPathOfIncludedFile;
		this.includedFileIsVisible = includedFileIsVisible;
	}
	
	
}
