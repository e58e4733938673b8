package eu.galriro.check.util;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utils for checks regarding ternary operators. */
public final class TernaryOperatorCheckUtil {

	/**
	 * Searches for occurrences of ternary statements
	 *
	 * @return  Int lists containing occurrences of "?" which are part of ternary operators.
	 */
	public static List<Integer> findOccurrences(ShallowEntity statement) {
		List<Integer> finalIndices = new ArrayList<>();
		List<IToken> tokens = statement.ownStartTokens();

		// Both a "?" and a ":" must appear before any "?" is examined; a statement with only one
		// of them is never reported.
		if (TokenStreamUtils.containsAll(tokens, ETokenType.QUESTION, ETokenType.COLON)) {
			List<Integer> questionMarkIndices = TokenStreamUtils.findAll(tokens, ETokenType.QUESTION);
			for (int indexQuestionMark : questionMarkIndices) {
				checkSurroundingOfQuestionMark(finalIndices, tokens, indexQuestionMark);
			}
		} else if (ShallowParsingUtils.getLanguage(
				statement) == ELanguage.PYTHON && TokenStreamUtils.containsAll(tokens, ETokenType.IF, ETokenType.ELSE)) {
			List<Integer> elseIndices = TokenStreamUtils.findAll(tokens, ETokenType.ELSE);
			for (int indexElse : elseIndices) {
				checkElseSuccessorReportIfIndex(finalIndices, tokens, indexElse);
			}
		}

		return finalIndices;
	}

	/**
	 * Reports the index of a Python "else" that is not followed by a colon and has a corresponding "if" before it.
	 */
	private static void checkElseSuccessorReportIfIndex(List<Integer> indices, List<IToken> tokens, int indexElse) {
		int successorIndex = indexElse + 1;
		if (successorIndex >= tokens.size()) {
			return;
		} else if (tokens.get(successorIndex).getType() == ETokenType.COLON) {
			return;
		}

		// The search starts before the "else", so it finds the "if" that this "else" closes,
		// skipping nested if/else pairs.
		int correspondingIfIndex = TokenStreamUtils.findMatchingOpeningToken(tokens, indexElse - 1, ETokenType.IF,
				ETokenType.ELSE);
		if (correspondingIfIndex > -1) {
			indices.add(indexElse);
		}
	}

	/**
	 * Checks the surroundings of a question mark for a colon (':') which has to follow the question mark in a way
	 * depending on the language. If a colon is identified, add the index of the question mark to the indices list.
	 */
	private static void checkSurroundingOfQuestionMark(List<Integer> indices, List<IToken> tokens, int indexQuestionMark) {
		// This check is needed to not report Java generic types using the wildcard '?' like "List<?>"
		if (isJavaGenericTypeArgument(tokens, indexQuestionMark)) {
			return;
		}

		// The language of the first token stands for the whole statement; the tokens list is
		// non-empty because a "?" was found.
		ELanguage language = tokens.get(0).getLanguage();

		// This check is needed to not report macro expanded tokens. Specifically regarding C++.
		if (PreprocessorUtils.hasPreprocessor(language) && PreprocessedTokenStreamUtils.isTokenMacroExpanded(
				tokens.get(indexQuestionMark))) {
			return;
		}

		// This check is needed to not report the C# null-conditional operators "?." and "?["
		if (language == ELanguage.CS && indexQuestionMark + 1 < tokens.size() && EnumSet.of(ETokenType.DOT,
				ETokenType.LBRACK).contains(tokens.get(indexQuestionMark + 1).getType())) {
			return;
		}

		EnumSet<ETokenType> closingTypes;
		EnumSet<ETokenType> openingTypes = EnumSet.of(ETokenType.QUESTION);
		// In JavaScript and C#, "?." and "?[" can end a nested "?" match early, so these also
		// count as closing tokens besides ":".
		if (language == ELanguage.JAVASCRIPT || language == ELanguage.CS) {

			closingTypes = EnumSet.of(ETokenType.COLON, ETokenType.DOT, ETokenType.LBRACK);
		} else {
			closingTypes = EnumSet.of(ETokenType.COLON);
		}

		int indexColon = TokenStreamUtils.findMatchingClosingToken(tokens, indexQuestionMark + 1, openingTypes,
				closingTypes);
		// A "?" without a matching closer is not a ternary operator, e.g. a nullable type marker.
		if (indexColon == -1) {
			return;
		}

		// Checks required for JavaScript to exclude the TypeScript typing constructs and ternary operators
		// within JavaScript object declarations.
		if (language == ELanguage.JAVASCRIPT) {
			// For example "name?: string" puts the colon right after the question mark; a ternary
			// always has an operand between them.
			if (isTypescriptVariableDeclaration(indexQuestionMark, indexColon) || isTypeScriptOptionalChaining(tokens,
					indexQuestionMark)) {
				return;
			} else if (isInJavascriptObjectDeclaration(tokens, indexQuestionMark, indexColon)) {
				return;
			}
		}

		indices.add(indexQuestionMark);
	}

	/** Checks whether the question mark is part of a TypeScript optional chaining operator ("?."). */
	private static boolean isTypeScriptOptionalChaining(List<IToken> tokens, int indexQuestionMark) {
		return indexQuestionMark + 1 < tokens.size() && tokens.get(indexQuestionMark + 1).getType() == ETokenType.DOT;
	}

	/**
	 * For some special case in Java. If represents some special cases which are used in Java to declare generic
	 * types.  In some cases a question mark (?) is used as a shortcut for any other type. For e.g.
	 * public List<? super Dog> doSomething(List<? extends Animal> list) {
	 * Terms inside the <> are manually checked for the keywords which follow the question mark.
	 *
	 * @param tokens             Token stream to be checked.
	 * @param indexQuestionMark Index of the question mark.
	 * @return True for any of the cases above, false otherwise.
	 */
	private static boolean isJavaGenericTypeArgument(List<IToken> tokens, int indexQuestionMark) {
		// A "?" at index 0 has no predecessor and cannot be a generic wildcard.
		if (indexQuestionMark < 1) {
			return false;
		}

		ETokenType predecessorTokenType = tokens.get(indexQuestionMark - 1).getType();
		// "<?" alone is enough, covering "List<?>" and "List<? extends T>".
		if (predecessorTokenType == ETokenType.LT) {
			return true;
		}
		if (indexQuestionMark + 1 >= tokens.size()) {
			return false;
		}

		ETokenType successorTokenType = tokens.get(indexQuestionMark + 1).getType();
		// After a comma the "?" is a wildcard only if followed by ">", ",", "extends" or "super",
		// e.g. "Map<K, ?>"; "a, ? b" is not matched.
		return predecessorTokenType == ETokenType.COMMA && (successorTokenType == ETokenType.GT
				|| successorTokenType == ETokenType.COMMA || successorTokenType == ETokenType.EXTENDS
				|| successorTokenType == ETokenType.SUPER);
	}

	/** Checks whether the question mark is part of a TypeScript variable declaration. */
	private static boolean isTypescriptVariableDeclaration(int indexQuestionMark, int indexColon) {
		return indexColon == indexQuestionMark + 1;
	}

	/** Checks whether the question mark and the colon are part of a JavaScript object property declaration. */
	private static boolean isInJavascriptObjectDeclaration(List<IToken> tokens,
			int indexQuestionMark, int indexColon) {
		// The token before the colon is expected to be the property key, as in "{ key: cond ? x :
		// y }"; index 0 has no room for a preceding brace or comma.
		int propertyIndex = indexColon - 1;
		if (propertyIndex <= 0) {
			return false;
		}
		ETokenType predecessorTokenType = tokens.get(propertyIndex).getType();
		// Skip optional string literal and identifier property.
		if (!EnumSet.of(ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL).contains(predecessorTokenType)) {
			// If the previous element is neither an identifier nor a string literal, then
			// it could be some expression in brackets (i.e. RBRACK). In that case find the property name.
			if (predecessorTokenType != ETokenType.RBRACK) {
				return false;
			}
			// A computed key such as "[expr]" is skipped back to its opening bracket so the brace
			// or comma test applies to the token before it.
			propertyIndex = TokenStreamUtils.findMatchingOpeningToken(tokens, propertyIndex - 1, ETokenType.LBRACK, ETokenType.RBRACK);
			if (propertyIndex <= 0) {
				return false;
			}
		}

		// Skip one element before the property identifier (or string literal)
		predecessorTokenType = tokens.get(propertyIndex - 1).getType();
		if (!EnumSet.of(ETokenType.LBRACE, ETokenType.COMMA).contains(predecessorTokenType)) {
			return false;
		}
		// A "{" between "?" and ":" means the colon belongs to a nested object, so the pair is
		// still treated as a ternary.
		return !TokenStreamUtils.contains(tokens, indexQuestionMark, indexColon, ETokenType.LBRACE);
	}

	private TernaryOperatorCheckUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
