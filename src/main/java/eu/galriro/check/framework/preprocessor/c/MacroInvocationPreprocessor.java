package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Expands the macro invocations in a list of tokens: object-like and function-like macros, with <code>#</code>
 * (stringification), <code>##</code> (token pasting) and <code>__VA_ARGS__</code>. Arguments are fully expanded
 * before substitution unless they are operands of <code>#</code> or <code>##</code>. The result of a replacement is
 * rescanned together with the following tokens, while the replaced macro is disabled (C11 6.10.3.4), so a macro never
 * expands recursively.
 */
class MacroInvocationPreprocessor {

	/** The logger of the expansion steps. */
	private final MacroExpansionStepsLogger expansionStepsLogger;

	/** Constructor. */
	MacroInvocationPreprocessor(MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	/** The names of the macros whose replacements are being rescanned. These are not expanded again. */
	static class TokenDisablingContext {

		/**
		 * This is used as a stack. A name is pushed before its replacement is rescanned and popped
		 * afterwards, so nested rescans disable every enclosing macro.
		 */
		private final Deque<String> disabledMacroNames = new ArrayDeque<>();
	}

	/**
	 * Expands all macro invocations that start in the given tokens. An invocation of a function-like macro at the end
	 * may take its arguments from the following tokens.
	 * 
	 * @return the expanded tokens (the given list itself if nothing was expanded) and the number of following tokens
	 *         that were consumed
	 */
	Pair<List<IToken>, Integer> expandMacrosInTokenList(List<IToken> tokens, List<IToken> followingTokens,
			CPreprocessor.FilePreprocessorContext context, TokenDisablingContext disablingContext,
			CPreprocessor.PreprocessorUsageInformation usageInformation, CPreprocessor.IncludedFilesContext includedFiles)
			throws CPreprocessor.PreprocessorException {
		// The view lets an invocation that starts in tokens read its ( and arguments from
		// followingTokens.
		List<IToken> allTokens = concatenatedView(tokens, followingTokens);
		List<IToken> result = new ArrayList<>();
		boolean expandedAny = false;
		int index = 0;
		// Only invocations that start in tokens are expanded here. Following tokens are read only
		// as arguments.
		while (index < tokens.size()) {
			IToken token = allTokens.get(index);
			MacroDefinition macro = null;
			// A macro whose replacement is being rescanned passes through as a plain token, which
			// stops recursive expansion.
			if (!disablingContext.disabledMacroNames.contains(token.getText())) {
				macro = lookUpMacro(token, context, includedFiles);
			}
			int end = index + 1;
			List<Integer> argumentBounds = null;
			if (macro != null && macro.isFunctionLike()) {
				// A function-like macro name without a following ( is not an invocation and is
				// kept as it is.
				if (end < allTokens.size() && allTokens.get(end).getText().equals("(")) {
					argumentBounds = findArgumentBounds(allTokens, end, macro);
					// end now points just past the closing ).
					end = argumentBounds.getLast() + 1;
				} else {
					macro = null;
				}
			}
			if (macro == null) {
				result.add(token);
				index++;
				continue;
			}

			List<IToken> expansion = new Invocation(macro, allTokens, argumentBounds, context, disablingContext,
					usageInformation, includedFiles).expand();
			expansionStepsLogger.logStep(
					"Expanded " + macro.macroName + " in line " + (context.lineNumber + 1) + " to", expansion);
			// The macro stays disabled while its replacement and the rest of the tokens are
			// rescanned. The finally block pops it even when expansion throws, because the deque
			// is shared across the recursive calls.
			disablingContext.disabledMacroNames.push(macro.macroName);
			Pair<List<IToken>, Integer> rescanned;
			try {
				// Passing the remaining tokens lets an expansion that ends in a function-like
				// macro name take its arguments from after this invocation.
				rescanned = expandMacrosInTokenList(expansion, allTokens.subList(end, allTokens.size()), context,
						disablingContext, usageInformation, includedFiles);
			} finally {
				disablingContext.disabledMacroNames.pop();
			}
			result.addAll(rescanned.getFirst());
			// Tokens consumed by the rescan are skipped, so index may end up beyond tokens.size().
			index = end + rescanned.getSecond();
			expandedAny = true;
		}
		if (!expandedAny) {
			// Returning the given list itself lets callers see that nothing changed.
			return new Pair<>(tokens, 0);
		}
		// This is the number of following tokens consumed. For example, tokens [a, b, F] with
		// following "( x )" end with index 6, so 3 are consumed.
		return new Pair<>(result, index - tokens.size());
	}

	/**
	 * Returns the macro that the token names: first from the file's definitions, then from the compiler-defined
	 * macros. Returns <code>null</code> if there is none.
	 */
	static @Nullable MacroDefinition lookUpMacro(IToken token, CPreprocessor.FilePreprocessorContext context,
			CPreprocessor.IncludedFilesContext includedFiles) {
		String name = token.getText();
		// Only identifier-shaped texts can name a macro, so operators, literals and numbers skip
		// both lookups.
		if (name.isEmpty() || Character.isDigit(name.charAt(0))
				|| !name.chars().allMatch(c -> MacroDefinition.isIdentifierChar((char) c))) {
			return null;
		}
		// The file's own definitions take precedence over compiler-defined macros of the same
		// name.
		MacroDefinition macro = context.macros.get(name);
		if (macro != null) {
			return macro;
		}
		return CompilerDefinedMacroSupplier.getMacroForName(name, includedFiles, context).orElse(null);
	}

	/**
	 * Returns the indices of the <code>(</code> at the given index, of the top-level commas and of the closing
	 * <code>)</code> of an invocation.
	 */
	private static List<Integer> findArgumentBounds(List<IToken> tokens, int openIndex, MacroDefinition macro)
			throws CPreprocessor.PreprocessorException {
		List<Integer> bounds = new ArrayList<>(List.of(openIndex));
		int depth = 0;
		// Nested parentheses raise depth, so their commas and ) neither split nor end an argument.
		// For F(a, (b, c)), the bounds are the (, the first comma and the last ).
		for (int i = openIndex + 1; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			if (text.equals("(")) {
				depth++;
			} else if (text.equals(")") && depth > 0) {
				depth--;
			} else if (depth == 0 && (text.equals(",") || text.equals(")"))) {
				bounds.add(i);
				if (text.equals(")")) {
					return bounds;
				}
			}
		}
		// No matching ) was found, even among the following tokens.
		throw new CPreprocessor.PreprocessorException("Unterminated argument list invoking macro " + macro.macroName);
	}

	/** Returns a list view of the first list followed by the second list. */
	private static List<IToken> concatenatedView(List<IToken> first, List<IToken> second) {
		if (second.isEmpty()) {
			return first;
		}
		return new AbstractList<>() {
			@Override
			public IToken get(int index) {
				if (index < first.size()) {
					return first.get(index);
				}
				return second.get(index - first.size());
			}

			@Override
			public int size() {
				return first.size() + second.size();
			}
		};
	}

	/** One invocation of a macro with its arguments. */
	private class Invocation {

		private final MacroDefinition macro;

		/** The unexpanded arguments by parameter name; an empty argument is a placemarker token. */
		private final Map<String, List<IToken>> arguments = new LinkedHashMap<>();

		/** The fully expanded arguments by parameter name, computed when first needed. */
		private final Map<String, List<IToken>> expandedArguments = new HashMap<>();

		private final CPreprocessor.FilePreprocessorContext context;
		private final TokenDisablingContext disablingContext;
		private final CPreprocessor.PreprocessorUsageInformation usageInformation;
		private final CPreprocessor.IncludedFilesContext includedFiles;

		/**
		 * Constructor, matching the arguments between the given bounds (<code>null</code> for an object-like macro)
		 * to the parameters.
		 */
		private Invocation(MacroDefinition macro, List<IToken> tokens, @Nullable List<Integer> argumentBounds,
				CPreprocessor.FilePreprocessorContext context, TokenDisablingContext disablingContext,
				CPreprocessor.PreprocessorUsageInformation usageInformation,
				CPreprocessor.IncludedFilesContext includedFiles) throws CPreprocessor.PreprocessorException {
			this.macro = macro;
			this.context = context;
			this.disablingContext = disablingContext;
			this.usageInformation = usageInformation;
			this.includedFiles = includedFiles;
			if (argumentBounds != null) {
				matchArguments(tokens, argumentBounds);
			}
		}

		private void matchArguments(List<IToken> tokens, List<Integer> bounds)
				throws CPreprocessor.PreprocessorException {
			List<String> parameters = macro.parameters;
			// bounds always holds the ( and the ), so even F() counts as one argument.
			int argumentCount = bounds.size() - 1;
			// F() for a macro without parameters binds nothing; its single empty argument is
			// accepted.
			if (parameters.isEmpty() && argumentCount == 1 && bounds.get(0) + 1 == bounds.get(1)) {
				return;
			}
			// __VA_ARGS__ is not counted as named. A variadic macro accepts any number of extra
			// arguments, including none.
			int namedCount = parameters.size() - (macro.isVariadic ? 1 : 0);
			if (argumentCount < namedCount || (!macro.isVariadic && argumentCount > namedCount)) {
				throw new CPreprocessor.PreprocessorException("Macro " + macro.macroName + " requires " + namedCount
						+ " arguments, but " + argumentCount + " were given");
			}
			for (int i = 0; i < namedCount; i++) {
				arguments.put(parameters.get(i), argumentTokens(tokens, bounds.get(i), bounds.get(i + 1)));
			}
			if (macro.isVariadic) {
				// the variable arguments are the rest of the argument list, commas included
				int start = namedCount < argumentCount ? bounds.get(namedCount) : bounds.getLast();
				arguments.put(MacroDefinition.VA_ARGS, argumentTokens(tokens, start, bounds.getLast()));
			}
		}

		/**
		 * Returns the tokens between the two delimiters (exclusive) without comments, which count as white space, or a
		 * placemarker if there are none.
		 */
		private static List<IToken> argumentTokens(List<IToken> tokens, int openingDelimiter, int closingDelimiter) {
			// Math.min keeps the range valid when both delimiters are the same ), as happens for
			// absent variable arguments.
			List<IToken> argument = tokens.subList(Math.min(openingDelimiter + 1, closingDelimiter), closingDelimiter)
					.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
			if (argument.isEmpty()) {
				// The placemarker takes its position from the closing delimiter.
				return List.of(PreprocessorInternalToken.createFromToken(tokens.get(closingDelimiter),
						PreprocessorInternalToken.UseCase.EMPTY_MACRO_ARGUMENT_TOKEN));
			}
			return argument;
		}

		/** Returns the expansion of the invocation before rescanning. */
		private List<IToken> expand() throws CPreprocessor.PreprocessorException {
			// Other macros get every argument expanded in parameter order, which the LinkedHashMap
			// preserves, together with the unexpanded substitution.
			if (!NonStandardSemanticsMacroInvocationProcessor.isNonStandardSemanticsMacro(macro, context)) {
				return substitute(true);
			}
			PairList<String, List<IToken>> expanded = new PairList<>();
			for (String parameter : arguments.keySet()) {
				expanded.add(parameter, expandedArgument(parameter));
			}
			try {
				return NonStandardSemanticsMacroInvocationProcessor.evaluateNonStandardSemanticsMacro(substitute(false),
						expanded, macro, context);
			} catch (PatternSyntaxException e) {
				throw new CPreprocessor.PreprocessorException(e.getMessage());
			}
		}

		/**
		 * Substitutes the arguments into the replacement list and applies <code>#</code> and <code>##</code>. Operands
		 * of these operators always get the unexpanded arguments, the other parameters only if
		 * <code>expandArguments</code> is false.
		 */
		private List<IToken> substitute(boolean expandArguments) throws CPreprocessor.PreprocessorException {
			List<IToken> body = macro.replacementList;
			List<IToken> result = new ArrayList<>();
			for (int i = 0; i < body.size(); i++) {
				IToken token = body.get(i);
				boolean hasNext = i + 1 < body.size();
				// # stringifies only when a parameter follows it. Otherwise it stays a plain
				// token, which is always the case in object-like macros, since they have no
				// arguments.
				if (token.getText().equals("#") && hasNext && isParameter(body.get(i + 1))) {
					result.add(stringify(token, argument(body.get(++i))));
				} else if (token.getText().equals("##") && hasNext && !result.isEmpty()) {
					IToken right = body.get(++i);
					List<IToken> rightTokens = isParameter(right) ? argument(right) : List.of(right);
					result.addAll(paste(result.removeLast(), rightTokens.getFirst()));
					result.addAll(rightTokens.subList(1, rightTokens.size()));
				} else if (isParameter(token)) {
					// A parameter before ## is substituted unexpanded. A parameter after ## is
					// consumed by the ## branch.
					boolean isPasteOperand = hasNext && body.get(i + 1).getText().equals("##");
					if (isPasteOperand || !expandArguments) {
						result.addAll(argument(token));
					} else {
						result.addAll(expandedArgument(token.getText()));
					}
				} else {
					result.add(token);
				}
			}
			return result;
		}

		private boolean isParameter(IToken token) {
			return arguments.containsKey(token.getText());
		}

		private List<IToken> argument(IToken parameter) {
			return arguments.get(parameter.getText());
		}

		private List<IToken> expandedArgument(String parameter) throws CPreprocessor.PreprocessorException {
			List<IToken> expanded = expandedArguments.get(parameter);
			if (expanded == null) {
				// Each argument is expanded on its own, without following tokens, and at most once
				// per invocation. The invoked macro is not yet disabled here, so F(F(1)) expands
				// the inner F.
				expanded = expandMacrosInTokenList(arguments.get(parameter), Collections.emptyList(), context, disablingContext,
						usageInformation, includedFiles).getFirst();
				expandedArguments.put(parameter, expanded);
			}
			return expanded;
		}

		/** Returns a string literal of the spelling of the argument (<code>#param</code>). */
		private IToken stringify(IToken hashToken, List<IToken> argument) {
			StringBuilder literal = new StringBuilder("\"");
			IToken previous = null;
			for (IToken token : argument) {
				// Placemarkers add nothing, so stringifying an empty argument gives "".
				if (token instanceof PreprocessorInternalToken) {
					continue;
				}
				// Tokens that touch (offset one past the previous end offset) are joined directly.
				// Any gap becomes a single space.
				if (previous != null && token.getOffset() != previous.getEndOffset() + 1) {
					literal.append(' ');
				}
				// Backslashes are escaped before quotes, or the backslash added before a quote
				// would be doubled. For example, a"b\ becomes a\"b\\.
				literal.append(token.getText().replace("\\", "\\\\").replace("\"", "\\\""));
				previous = token;
			}
			// The literal takes the position of the # token.
			return hashToken.newToken(ETokenType.STRING_LITERAL, hashToken.getOffset(), hashToken.getLineNumber(),
					literal.append('"').toString(), "##macro##");
		}

		/**
		 * Joins the texts of the two operands of <code>##</code> and rescans them. Pasting two placemarkers gives a
		 * placemarker; a text that does not form one token gives all its tokens.
		 */
		private List<IToken> paste(IToken left, IToken right) {
			// The joined text is rescanned in the translation unit's language, so it may yield one
			// token, several tokens or none.
			List<IToken> pasted = ScannerUtils.getTokens(left.getText() + right.getText(),
					context.translationUnitLanguage, "##macro##");
			if (pasted.isEmpty()) {
				// When nothing is scanned, the result is a placemarker at the left operand's
				// position.
				return List.of(PreprocessorInternalToken.createFromToken(left,
						PreprocessorInternalToken.UseCase.EMPTY_MACRO_ARGUMENT_TOKEN));
			}
			return pasted;
		}
	}
}
