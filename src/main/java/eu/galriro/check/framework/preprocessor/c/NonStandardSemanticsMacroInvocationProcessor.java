package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * This class holds the logic for the non-standard semantics macros __TEAMSCALE_FILE__, _PRAGMA and __pragma.
 */
public class NonStandardSemanticsMacroInvocationProcessor {

	/**
	 * @return if the given macro requires a special evaluation which is handled by
	 *         {@link #evaluateNonStandardSemanticsMacro}.
	 */
	public static boolean isNonStandardSemanticsMacro(MacroDefinition macroDefinition,
			CPreprocessor.FilePreprocessorContext context) {
		// All three checks compare against definitions for the translation unit's language, so a
		// macro of the same name from another language does not match.
		return CompilerDefinedMacroNames.TEAMSCALE_FILE.getDefinition(context.translationUnitLanguage).equals(macroDefinition) ||
				CompilerDefinedMacroNames.PRAGMA1.getDefinition(context.translationUnitLanguage).equals(macroDefinition) ||
				CompilerDefinedMacroNames.PRAGMA2.getDefinition(context.translationUnitLanguage).equals(macroDefinition);
	}

	/**
	 * For non-standard semantics macro, as the standard pre-processor concatenation of tokens is
	 * not sufficient for correct re-concatenation.
	 *
	 * @param macroExpansion
	 *            the macro expansion, i.e., the standard token concatenation of the macro
	 *            definition where argument identifiers and ## are replaced by the corresponding
	 *            (unexpanded) arguments
	 * @param expandedArguments
	 *            contains the String 'argument identifiers' (i.e., __VA_ARGS__ or param names)
	 *            mapped to the expanded arguments
	 * @param currentMacro
	 *            the macro currently processed for the special expansion operations inside
	 *            this method
	 * @return the correctly re-concatenated tokens if the given macro is a non-standard semantics
	 *         macro, otherwise it returns the given macroExpansion
	 */
	public static List<IToken> evaluateNonStandardSemanticsMacro(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition currentMacro,
			CPreprocessor.FilePreprocessorContext context) {
		
		// first check for __TEAMSCALE_FILE__
		if (CompilerDefinedMacroNames.TEAMSCALE_FILE.getDefinition(context.translationUnitLanguage).equals(currentMacro)) {
		    // A null result, when the first argument is missing or empty, falls through to the
		    // unchanged standard expansion instead of yielding "0".
		    List<IToken> expansion = evaluateTeamscaleFileMacro(expandedArguments, context);
		    if (expansion != null) {
		        return expansion;
		    }
		}
		// check for _Pragma
		else if (CompilerDefinedMacroNames.PRAGMA1.getDefinition(context.translationUnitLanguage).equals(currentMacro)) {
			// Keeps the standard expansion unless the single argument is one string literal.
			macroExpansion = expandC99PragmaMacro(macroExpansion, expandedArguments);
		}
		// or check for __pragma
		else if (CompilerDefinedMacroNames.PRAGMA2.getDefinition(context.translationUnitLanguage).equals(currentMacro)) {
			// Unlike _Pragma, this always replaces the standard expansion, even when no argument
			// is given.
			macroExpansion = expandMicrosoftPragmaMacro(expandedArguments, context);
		}

		return macroExpansion;
	}

	/**
	 * Expands the __TEAMSCALE_FILE__ macro.
	 */
	
	private static @Nullable List<IToken> evaluateTeamscaleFileMacro(
			PairList<String, List<IToken>> expandedArguments, CPreprocessor.FilePreprocessorContext context) {
		// Only the first token of the first argument is read, so any further tokens in that
		// argument are ignored.
		if (expandedArguments.getSecondList().isEmpty() || expandedArguments.getSecondList().get(0).isEmpty()
				|| expandedArguments.getSecondList().get(0).get(0).getText().isEmpty()) {
			return null;
		}
		
		IToken regexParameterToken = expandedArguments.getSecondList().get(0).get(0);
		// The quotes are removed so that a string literal such as "src/.*\.c" is used as the regex
		// src/.*\.c.
		String regexParameter = StringUtils.removeDoubleQuotes(regexParameterToken.getText());
		try {
			// String.matches needs the whole uniform path to match, not just a part of it.
			if (context.uniformPath.matches(regexParameter)) {
				// The expansion is a single "1" or "0" token, so the call can be used in #if
				// conditions.
				return ScannerUtils.getTokens("1", regexParameterToken.getLanguage(), "##teamscale special macro##");
			}
			return ScannerUtils.getTokens("0", regexParameterToken.getLanguage(), "##teamscale special macro##");
		} catch (PatternSyntaxException e) {
			// Rethrown with the macro name added to the message, keeping the pattern and index of
			// the original error.
			throw new PatternSyntaxException("Could not parse argument to " + CompilerDefinedMacroNames.TEAMSCALE_FILE
					+ " as java regex:\n" + e.getMessage(), e.getPattern(), e.getIndex());
		}
	}
	
	/**
	 * Expand the _Pragma macro
	 */
	
	private static List<IToken> expandC99PragmaMacro(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments) {
		// Only the form _Pragma("...") with exactly one string literal token is rewritten.
		if (expandedArguments.size() == 1 && expandedArguments.getSecond(0).size() == 1
				&& expandedArguments.getSecond(0).get(0).getType() == ETokenType.STRING_LITERAL) {
			IToken parameterLiteralToken = expandedArguments.getSecond(0).get(0);
			// C11 standard: Synthesized string
			String parameterLiteralText = parameterLiteralToken.getText();
			// Removes the outer quotes, so "\"once\"" becomes once\" before unescaping.
			parameterLiteralText = StringUtils.stripSuffix(StringUtils.stripPrefix(parameterLiteralText, "\""), "\"");
			// Replaces \" before \\, so the text a\\\"b becomes a\"b.
			parameterLiteralText = parameterLiteralText.replace("\\\"", "\"")
					.replace("\\\\", "\\");
			String replacementText = "#pragma " + parameterLiteralText;
			return ScannerUtils.getTokens(replacementText, parameterLiteralToken.getLanguage(), "##macro##");
		}
		return macroExpansion;
	}
	
	private static List<IToken> expandMicrosoftPragmaMacro(PairList<String, List<IToken>> expandedArguments,
			CPreprocessor.FilePreprocessorContext context) {
		if (expandedArguments.size() == 0 || expandedArguments.getSecond(0).isEmpty()) {
			return ScannerUtils.getTokens("#pragma", context.translationUnitLanguage, "##macro##");
		}
		List<IToken> parameterTokens = expandedArguments.getSecond(0);
		String pragmaDirectiveText = "#pragma " + TokenStreamTextUtils.concatTokenTexts(parameterTokens, " ");
		return ScannerUtils.getTokens(pragmaDirectiveText, context.translationUnitLanguage,
				"##macro##");
	}

}
