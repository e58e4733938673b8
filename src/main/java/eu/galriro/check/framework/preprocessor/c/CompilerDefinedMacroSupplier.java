package eu.galriro.check.framework.preprocessor.c;

import com.google.common.collect.MoreCollectors;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Class that provides support for macro-definitions which are defined by
 * compilers themselves but are not based on their own defaultDefines. Then these
 * macro-definitions are not possible to be provided in a static way but they
 * also differ in the corresponding language. They need to be handled in a
 * dedicated way. This class is providing access to the {@link MacroDefinition}
 * for such macro names.
 */
class CompilerDefinedMacroSupplier {

	/** Map from unique identifier string to the corresponding enumeration. */
	private static final Map<String, CompilerDefinedMacroNames> NAMES = Arrays
			.stream(CompilerDefinedMacroNames.values()).collect(
					Collectors.groupingBy(name -> name.macroName, MoreCollectors.onlyElement()));

	/**
	 * Returns the {@link MacroDefinition} for a corresponding macro name which is
	 * not based on a static replacement definition. They always need to be
	 * reproduced in a dedicated way. They are sensitive to current context
	 * information e.g. the location in the file or the information about the
	 * current language of the translation unit
	 * 
	 * @param macroName the identifier of the corresponding macro name
	 * @param includedFiles the currently processed included files
	 * @param context the value of the current file context
	 */
	static Optional<MacroDefinition> getMacroForName(String macroName, CPreprocessor.IncludedFilesContext includedFiles,
			CPreprocessor.FilePreprocessorContext context) {

		// Names outside the enumeration yield empty, telling the caller that this supplier does
		// not define the macro.
		CompilerDefinedMacroNames macroNameElement = NAMES.get(macroName);
		if (macroNameElement == null) {
			return Optional.empty();
		}

		// Each case builds a fresh definition on every lookup, so the expansion reflects the
		// context at the point of use rather than being cached.
		switch (macroNameElement) {
		case FILE:
			// The path is wrapped in quotes without escaping, so a uniform path containing a quote
			// or backslash ends up verbatim inside the string literal.
			return Optional.of(MacroDefinition.parseMacroDefinition(
					"__FILE__ \"" + context.uniformPath + "\"",
					CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, context.translationUnitLanguage));
		case LINE:
			// The context line number is zero-based while __LINE__ is one-based, so line index 9
			// expands to 10.
			return Optional.of(MacroDefinition.parseMacroDefinition(
					"__LINE__ " + (context.lineNumber + 1),
					CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, context.translationUnitLanguage));
		case INCLUDE_LEVEL:
			// The -1 is necessary because the include graph always includes the root of the
			// inclusions (in this case the .c-file) which is not actually an inclusion but
			// rather the file in which the macro is used (and thus normally not counted as
			// an inclusion).
			return Optional.of(MacroDefinition.parseMacroDefinition(
					"__INCLUDE_LEVEL__ "
							+ (includedFiles.getCurrentIncludeHierarchy().size() - 1),
					CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, context.translationUnitLanguage));
		// Each language macro expands to 1 or 0 instead of being defined or undefined, so it is
		// meant for #if rather than #ifdef.
		case TEAMSCALE_IS_C:
			return Optional
					.of(getLanguageQueryMacro(CompilerDefinedMacroNames.TEAMSCALE_IS_C, ELanguage.C, context));
		case TEAMSCALE_IS_CPP:
			return Optional
					.of(getLanguageQueryMacro(CompilerDefinedMacroNames.TEAMSCALE_IS_CPP, ELanguage.CPP, context));
		case TEAMSCALE_IS_OBJECTIVE_C:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.TEAMSCALE_IS_OBJECTIVE_C,
					ELanguage.OBJECTIVE_C, context));
		case TEAMSCALE_IS_OBJECTIVE_CPP:
			return Optional.of(getLanguageQueryMacro(CompilerDefinedMacroNames.TEAMSCALE_IS_OBJECTIVE_CPP,
					ELanguage.OBJECTIVE_CPP, context));
		default:
			// Any other macro needs a static definition; without one, a case is missing above.
			if (macroNameElement.getDefinition(context.translationUnitLanguage) == null) {
				// The fail call may throw, so the following empty return only applies when
				// assertions do not abort.
				CCSMAssert.fail("missing case for context-sensitive default macro " + macroNameElement);
				return Optional.empty();
			}
			// The definition is looked up per translation unit language because the same
			// compiler-defined name may expand differently in C and C++.
			return Optional.ofNullable(macroNameElement.getDefinition(context.translationUnitLanguage));
		}
	}

	/**
	 * Returns a macro expanding to 1 if the queried language matches the one of
	 * the translation unit or to 0 if the languages don't match.
	 */
	private static MacroDefinition getLanguageQueryMacro(CompilerDefinedMacroNames macro,
			ELanguage queriedLanguage, CPreprocessor.FilePreprocessorContext context) {
		ELanguage actualLanguage = context.translationUnitLanguage;
		// Languages are compared exactly, so C is not treated as matching C++ or Objective-C and
		// vice versa.
		String expansion = queriedLanguage == actualLanguage ? "1" : "0";
		return MacroDefinition.parseMacroDefinition(macro.macroName + " " + expansion,
				CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, actualLanguage);
	}

}
