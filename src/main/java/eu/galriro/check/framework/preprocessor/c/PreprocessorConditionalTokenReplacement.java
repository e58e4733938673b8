package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.conqat.lib.commons.test.IndexValueClass;

/**
 * A {@link PreprocessorTokenReplacement} removing an inactive region of a conditional block that does not start at
 * the block's opening directive. It keeps the token of that opening directive.
 */
@IndexValueClass
public class PreprocessorConditionalTokenReplacement extends PreprocessorTokenReplacement {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** The directive token that opens the conditional block (e.g. <code>#if</code>). */
	public final IToken conditionalStartToken;

	/** Constructor. */
	public PreprocessorConditionalTokenReplacement(IToken conditionalStartToken, List<IToken> replacementTokens,
			int originalTokensStartIndex, int originalTokensEndIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		// The indices go to the base replacement unchanged. The opening directive token is kept
		// separately because the removed region does not begin at it.
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		this.conditionalStartToken = conditionalStartToken;
	}
}
