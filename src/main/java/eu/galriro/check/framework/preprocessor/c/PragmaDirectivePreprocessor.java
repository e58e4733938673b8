package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Logic for handling <code>#pragma </code> directives
 */
public class PragmaDirectivePreprocessor {
	private static final Pattern PRAGMA_DIRECTIVE_PREFIX = Pattern.compile("^#\\s*pragma[\\s\\\\]");

	/**
	 * Expand macros in <code>#pragma </code> directives. There is no standard
	 * behaviour for that. Returns null if the pragma is malformed, nothing was
	 * expanded or the expansion failed.
	 */
	static PreprocessorTokenReplacement expandPotentialMacroInvocationsInPragmaDirective(int originalPragmaTokenIndex,
			IToken originalPragmaToken, CPreprocessor.FilePreprocessorContext fileContext,
			CPreprocessor.IncludedFilesContext includedFiles, MacroExpansionStepsLogger expansionStepsLogger) {

		// Only the part after "#pragma" is expanded, the prefix is kept as it is.
		Pair<String, String> pragmaParts = splitPragma(originalPragmaToken.getText());
		if (pragmaParts == null) {
			CPreprocessor.logParseLogMessage(
					"Found malformed pragma directive. Continuing without expansion of this pragma.",
					originalPragmaToken, fileContext);
			return null;
		}

		// The argument is rescanned on its own (without line continuations), using the original token's
		// language and origin, so that macros inside it can be found.
		List<IToken> pragmaArgument = ScannerUtils.getTokens(
				CPreprocessingUtils.replaceLineContinuationChars(pragmaParts.getSecond()),
				originalPragmaToken.getLanguage(), originalPragmaToken.getOriginId());
		CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation = new CPreprocessor.PreprocessorUsageInformation();
		try {
			List<IToken> expandedTokens = new MacroInvocationPreprocessor(expansionStepsLogger)
					.expandMacrosInTokenList(pragmaArgument, Collections.emptyList(), fileContext,
							new MacroInvocationPreprocessor.TokenDisablingContext(), preprocessorUsageInformation,
							includedFiles)
					.getFirst();
			// No replacement is produced when expansion changes nothing, so the original token is
			// kept.
			if (expandedTokens.equals(pragmaArgument)) {
				return null;
			}

			// The original prefix is kept exactly as written, including its whitespace or
			// backslash.
			String newPragmaTokenText = pragmaParts.getFirst()
					+ TokenStreamTextUtils.concatTokenTexts(expandedTokens, " ");
			IToken replacementPragmaToken = originalPragmaToken.newToken(originalPragmaToken.getType(),
					originalPragmaToken.getOffset(), originalPragmaToken.getLineNumber(), newPragmaTokenText,
					"##macro##");
			return new PreprocessorTokenReplacement(Collections.singletonList(replacementPragmaToken),
					originalPragmaTokenIndex, originalPragmaTokenIndex + 1, preprocessorUsageInformation);
		} catch (CPreprocessor.PreprocessorException e) {
			CPreprocessor.logParseLogMessage(
					"Exception during expansion of pragma: " + e.getMessage()
							+ ". Continuing without expansion of this pragma.",
					originalPragmaToken, fileContext);
			return null;
		}
	}
	
	private static @Nullable Pair<String, String> splitPragma(String pragmaTokenText) {
		if (pragmaTokenText.equals("#pragma")) {
			return new Pair<>("#pragma", "");
		}

		Matcher matcher = PRAGMA_DIRECTIVE_PREFIX.matcher(pragmaTokenText);
		if (!matcher.find()) {
			return null;
		}

		String pragmaPrefix = pragmaTokenText.substring(0, matcher.end());
		String pragmaSuffix = "";
		// hitEnd means the prefix used up the whole text, so the suffix stays empty.
		if (!matcher.hitEnd()) {
			pragmaSuffix = pragmaTokenText.substring(matcher.end());
		}
		return new Pair<>(pragmaPrefix, pragmaSuffix);
	}
}
