package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.objc.ObjectiveCPreprocessingUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Preprocessor of the C family working on a single file (local mode): it records <code>#define</code> and
 * <code>#undef</code> in token order, expands the macro invocations (including the compiler-defined macros),
 * expands macros in <code>#pragma</code> directives and recognises include directives, which are kept as no file is
 * read. Conditional directives are not evaluated: they and all their branches stay.
 */
public class CPreprocessor implements IPreprocessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Splits the text of a directive into its name (group 1) and the rest (group 2). */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("#\\s*(\\w+)(.*)", Pattern.DOTALL);

	/** The language of the files. */
	private final ELanguage language;

	/** Constructor. */
	public CPreprocessor(ELanguage language) {
		this.language = language;
	}

	/** Information about the usage of the preprocessor in a replacement. Nothing is recorded locally. */
	public static class PreprocessorUsageInformation {
		// no information is needed by the local mode
	}

	/** The state of the preprocessing of one file. */
	static class FilePreprocessorContext {

		/** The path of the file. */
		final String uniformPath;

		/** The language of the translation unit. */
		final ELanguage translationUnitLanguage;

		/** The 0-based line of the token being processed. */
		int lineNumber;

		/** The macros defined so far, by name. */
		final Map<String, MacroDefinition> macros = new HashMap<>();

		FilePreprocessorContext(String uniformPath, ELanguage translationUnitLanguage) {
			this.uniformPath = uniformPath;
			this.translationUnitLanguage = translationUnitLanguage;
		}
	}

	/** The chain of files being included, the root file first. Locally it holds only the file itself. */
	static class IncludedFilesContext {

		private final UnmodifiableList<String> includeHierarchy;

		IncludedFilesContext(String rootUniformPath) {
			includeHierarchy = CollectionUtils.asUnmodifiable(List.of(rootUniformPath));
		}

		/** Returns the paths of the files being included, the root file first. */
		UnmodifiableList<String> getCurrentIncludeHierarchy() {
			return includeHierarchy;
		}
	}

	/** Thrown when a macro invocation cannot be expanded. */
	static class PreprocessorException extends Exception {

		private static final long serialVersionUID = 1L;

		PreprocessorException(String message) {
			super(message);
		}
	}

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		// State is fresh per call: macros defined in one file never reach another, and the
		// instance keeps only the language.
		FilePreprocessorContext context = new FilePreprocessorContext(uniformPath, language);
		IncludedFilesContext includedFiles = new IncludedFilesContext(uniformPath);
		MacroExpansionStepsLogger expansionStepsLogger = new MacroExpansionStepsLogger();
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();
		// Starts below every index so the first invocation computes the bound.
		int nextDirectiveIndex = -1;
		int index = 0;
		while (index < tokens.size()) {
			IToken token = tokens.get(index);
			// Set before each token so log messages and expansion see the current line.
			context.lineNumber = token.getLineNumber();
			if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
				PreprocessorTokenReplacement pragmaReplacement = processDirective(index, token, context, includedFiles,
						expansionStepsLogger);
				if (pragmaReplacement != null) {
					replacements.add(pragmaReplacement);
				}
				index++;
				continue;
			}
			// Tokens that do not name a currently defined macro pass through unchanged.
			if (MacroInvocationPreprocessor.lookUpMacro(token, context, includedFiles) == null) {
				index++;
				continue;
			}
			// arguments of an invocation do not reach beyond the next directive
			if (nextDirectiveIndex < index) {
				// The bound is cached. With directives at tokens 0 and 10, an invocation at 3
				// scans 4 to 10, one at 7 reuses 10, and one at 12 scans again. With no further
				// directive the bound is tokens.size().
				nextDirectiveIndex = index + 1;
				while (nextDirectiveIndex < tokens.size()
						&& tokens.get(nextDirectiveIndex).getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
					nextDirectiveIndex++;
				}
			}
			// Jumps past the invocation and its arguments; a failed or argument-less expansion
			// moves on by one token.
			index = expandInvocation(tokens, index, nextDirectiveIndex, context, includedFiles, expansionStepsLogger,
					replacements);
		}
		if (language == ELanguage.OBJECTIVE_C || language == ELanguage.OBJECTIVE_CPP) {
			ObjectiveCPreprocessingUtils.generateNewAtTokensInReplacements(tokens, replacements);
		}
		// Replacements are in ascending token order, as the loop only moves forward. The input
		// list itself is not changed here.
		return CPreprocessingUtils.applyReplacements(replacements, tokens);
	}

	/**
	 * Expands the macro invocation starting at the given index and adds its replacement.
	 * 
	 * @return the index after the invocation
	 */
	private static int expandInvocation(List<IToken> tokens, int index, int endIndex, FilePreprocessorContext context,
			IncludedFilesContext includedFiles, MacroExpansionStepsLogger expansionStepsLogger,
			List<PreprocessorTokenReplacement> replacements) {
		IToken token = tokens.get(index);
		List<IToken> invocation = tokens.subList(index, index + 1);
		PreprocessorUsageInformation usageInformation = new PreprocessorUsageInformation();
		try {
			// Arguments are sought only in the tokens after the name and before the next
			// directive. Each invocation starts with a fresh disabling context.
			Pair<List<IToken>, Integer> expanded = new MacroInvocationPreprocessor(expansionStepsLogger)
					.expandMacrosInTokenList(invocation, tokens.subList(index + 1, endIndex), context,
							new MacroInvocationPreprocessor.TokenDisablingContext(), usageInformation, includedFiles);
			// A reference comparison: only the very list passed in counts as unexpanded, not an
			// equal copy.
			if (expanded.getFirst() == invocation) {
				// a function-like macro without arguments
				return index + 1;
			}
			List<IToken> expansion = new ArrayList<>(expanded.getFirst());
			// Internal marker tokens are dropped so they never reach the output.
			expansion.removeIf(PreprocessorInternalToken.class::isInstance);
			// The second value counts the tokens after the name that the invocation covers: a name
			// at 5 with 5 such tokens resumes scanning at 11.
			int end = index + 1 + expanded.getSecond();
			PreprocessorTokenReplacement replacement = new PreprocessorTokenReplacement(expansion, index, end,
					usageInformation);
			// The new tokens take their origin and offset from the macro name token.
			replacement.setTokensOriginAndOffset(token);
			replacements.add(replacement);
			return end;
		} catch (PreprocessorException e) {
			logParseLogMessage("Could not expand macro " + token.getText() + ": " + e.getMessage()
					+ ". Continuing without expansion of this macro.", token, context);
			// The name stays unexpanded and scanning resumes right after it, so any argument
			// tokens are then read as ordinary tokens.
			return index + 1;
		}
	}

	/**
	 * Processes a directive: records macro definitions and removals, recognises include directives and expands
	 * macros in pragmas.
	 * 
	 * @return the replacement of a pragma directive or <code>null</code>
	 */
	private PreprocessorTokenReplacement processDirective(int index, IToken token, FilePreprocessorContext context,
			IncludedFilesContext includedFiles, MacroExpansionStepsLogger expansionStepsLogger) {
		// Line continuations are removed first so a directive split over lines parses as one;
		// DOTALL lets the rest span any remaining newlines. "# define X 1" gives name "define" and
		// rest " X 1".
		Matcher matcher = DIRECTIVE_PATTERN.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText()));
		if (!matcher.matches()) {
			// Text without a directive name, such as a lone #, is kept and changes nothing.
			return null;
		}
		String rest = matcher.group(2);
		switch (matcher.group(1)) {
		case "define" -> {
			MacroDefinition definition = MacroDefinition.parseMacroDefinition(rest,
					CPreprocessingUtils.locationFromToken(token), language);
			if (definition == null) {
				logParseLogMessage("Found malformed macro definition. Ignoring it.", token, context);
			} else {
				// A redefinition replaces the earlier one; a definition affects only tokens after
				// it.
				context.macros.put(definition.macroName, definition);
			}
		}
		// The name ends at the first character that is neither a word character nor $: "#undef FOO
		// // x" removes FOO. An unknown or empty name removes nothing.
		case "undef" -> context.macros.remove(rest.strip().split("[^\\w$]", 2)[0]);
		case "pragma" -> {
			return PragmaDirectivePreprocessor.expandPotentialMacroInvocationsInPragmaDirective(index, token, context,
					includedFiles, expansionStepsLogger);
		}
		case "include", "import", "include_next" ->
			// parsed to report malformed directives; the directive is kept as no file is read locally
			IncludeDirective.createFromToken(token);
		default -> {
			// other directives (conditionals, #error, #line, ...) are kept and not evaluated
		}
		}
		return null;
	}

	/** Logs a problem found while preprocessing; preprocessing goes on. */
	static void logParseLogMessage(String message, IToken token, FilePreprocessorContext context) {
		// Token lines are 0-based; the message shows them 1-based.
		LOGGER.warn("{} ({}:{})", message, context.uniformPath, token.getLineNumber() + 1);
	}

	/**
	 * Returns the name of the included file from the tokens after an include directive's name, without expanding
	 * macros: the text of a string literal without its quotes, or the texts between <code>&lt;</code> and
	 * <code>&gt;</code>. Empty for anything else (e.g. a macro name).
	 */
	static Optional<String> extractIncludedNameWithoutMacroExpansion(List<IToken> tokens) {
		List<IToken> nameTokens = tokens.stream()
				.filter(token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT).toList();
		if (nameTokens.isEmpty()) {
			return Optional.empty();
		}
		IToken first = nameTokens.getFirst();
		// The length check keeps substring from failing on a one-character literal, which falls
		// through and gives empty.
		if (first.getType() == ETokenType.STRING_LITERAL && first.getText().length() >= 2) {
			return Optional.of(first.getText().substring(1, first.getText().length() - 1));
		}
		if (first.getType() != ETokenType.LT) {
			return Optional.empty();
		}
		StringBuilder name = new StringBuilder();
		// Token texts are joined without spaces: sys / types . h gives "sys/types.h", and any
		// whitespace between tokens is lost.
		for (IToken token : nameTokens.subList(1, nameTokens.size())) {
			if (token.getType() == ETokenType.GT) {
				return Optional.of(name.toString());
			}
			name.append(token.getText());
		}
		// Without a closing > there is no name.
		return Optional.empty();
	}
}
