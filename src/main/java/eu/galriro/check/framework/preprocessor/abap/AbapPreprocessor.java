package eu.galriro.check.framework.preprocessor.abap;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Preprocessor for ABAP typically invoked through the following steps:
 * 
 * 1. {@link #expandChainSentences(List)}
 * 2. {@link #uncommentFunctionInterface(List, String)}
 */
public class AbapPreprocessor implements IPreprocessor {

	private static final int NO_POSITION = -1;

	private static final String INTERFACE_COMMENT_PREFIX = "*\"";
	private static final String INTERFACE_COMMENT_BOUNDARY = "*\"----------------------------------------------------------------------";

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<IToken> result = expandChainSentences(tokens);
		return uncommentFunctionInterface(result, uniformPath);
	}

	/**
	 * Expands ABAP chain statements: each top-level comma after a colon ends a statement, and the part before the
	 * colon is repeated for the next one.
	 */
	private static List<IToken> expandChainSentences(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		// Stays at -1 until the first dot, so a chain in the first statement repeats from index 0,
		// because lastDot + 1 is 0.
		int lastDot = NO_POSITION;
		int lastColon = NO_POSITION;
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens, 0,
				Collections.singletonList(ETokenType.LPAREN), Collections.singletonList(ETokenType.RPAREN));
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			int currentIndex = iterator.getCurrentIndex();
			switch (token.getType()) {
			case DOT:
				lastDot = currentIndex;
				lastColon = NO_POSITION;
				break;
			case COLON:
				// Only the first colon of a statement counts; later colons before the next dot are
				// dropped without moving the prefix end.
				if (lastColon == NO_POSITION) {
					lastColon = currentIndex;
				}
				// Colons never reach the result, since the prefix copies carry the statement text
				// instead.
				continue;
			case COMMA:
				// Commas inside parentheses stay as they are; only top-level ones after a colon
				// split the chain.
				if (iterator.isTopLevel() && lastColon != NO_POSITION) {
					// The comma becomes a dot carrying the comma's position, ending the current
					// expanded statement.
					result.add(TokenStreamUtils.createToken(token, ".", ETokenType.DOT));
					IToken reference = getReferenceToken(tokens, currentIndex);
					// Indices come from the original list, so the prefix is the text between the
					// last dot and the first colon. For "WRITE: a, b." it is "WRITE", and the
					// result is "WRITE a. WRITE b.".
					List<IToken> toRepeat = tokens.subList(lastDot + 1, lastColon);
					result.addAll(TokenStreamUtils.copyTokens(reference, toRepeat));
					continue;
				}
			// A comma that does not split falls through here and is kept as is.
			default:
				break;
			}
			result.add(token);
		}
		return result;
	}

	/**
	 * Picks the <code>Reference Token</code> from the instantiation of a
	 * {@link AbapPreprocessor#expandChainSentences(List) chain-sentence}.
	 *
	 * @param tokens     A full list of token.
	 * @param commaIndex The index of the last processed <code>comma</code>.
	 * @return The next <b>non-comment</b> token after the <code>comma</code>, which signals the end of the
	 *         chain-sentence's opening clause.
	 */
	private static IToken getReferenceToken(List<IToken> tokens, int commaIndex) {
		// Comments are skipped so the copied prefix takes the position of the next real token.
		for (IToken token : tokens.subList(commaIndex + 1, tokens.size())) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				return token;
			}
		}
		// With no code token after the comma, the copies take the comma's own position.
		return tokens.get(commaIndex);
	}

	/**
	 * Turns the commented interface of an ABAP function module (enclosed by boundary comment lines) into code that
	 * belongs to the FUNCTION statement.
	 */
	private static List<IToken> uncommentFunctionInterface(List<IToken> tokens, String uniformPath) {
		int functionTokenIndex = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.FUNCTION);
		// Requires FUNCTION name DOT as the first three tokens from the match; "CALL FUNCTION" is
		// a call, not a definition, and is left unchanged.
		if (functionTokenIndex == -1 || tokens.size() < functionTokenIndex + 3
				|| tokens.get(functionTokenIndex + 2).getType() != ETokenType.DOT || //
				(functionTokenIndex > 0 && tokens.get(functionTokenIndex - 1).getType() == ETokenType.CALL)) {
			return tokens;
		}
		List<IToken> result = new ArrayList<>(tokens.subList(0, functionTokenIndex + 3));
		boolean isWithinInterfaceComment = false;
		int processedOriginalTokens = functionTokenIndex + 3;
		// Text between the two boundary lines is rescanned as code; an opening boundary with no
		// closing one leaves the interface uncommented up to the end and keeps the original dot.
		while (processedOriginalTokens < tokens.size()) {
			IToken token = tokens.get(processedOriginalTokens++);
			if (token.getType() == ETokenType.TRADITIONAL_COMMENT
					&& token.getText().equals(INTERFACE_COMMENT_BOUNDARY)) {
				if (isWithinInterfaceComment) {
					// Move the dot of the FUNCTION statement behind the uncommented interface
					result.remove(functionTokenIndex + 2);
					result.add(TokenStreamUtils.createToken(token, ".", ETokenType.DOT));
					break;
				} else {
					isWithinInterfaceComment = true;
				}
			} else if (isWithinInterfaceComment) {
				result.addAll(TokenStreamUtils.copyTokens(token, transformInterfaceCommentToCode(uniformPath, token)));
			} else {
				result.add(token);
			}
		}
		// After the closing boundary the remaining tokens are copied without looking for more
		// interfaces; without a break this range is empty.
		result.addAll(tokens.subList(processedOriginalTokens, tokens.size()));
		return result;
	}

	/**
	 * Transforms a single ABAP <b>function-interface</b> line to the equivalent actual code. For instance,
	 * <code>*" comment LIKE text-002 </code> will be translated to <code>comment LIKE text-002 </code>.
	 *
	 * @param uniformPath The unique path to the ABAP file.
	 * @param token       The individual line.
	 * @return a list of tokens similar to how they would be outside a comment.
	 */
	private static @NonNull List<IToken> transformInterfaceCommentToCode(String uniformPath, IToken token) {
		// Only the leading *" is removed; a line without it is rescanned whole.
		String uncommentedText = StringUtils.stripPrefix(token.getText(), INTERFACE_COMMENT_PREFIX);
		return ScannerUtils.getTokens(uncommentedText, ELanguage.ABAP, uniformPath);
	}

	/**
	 * Returns true if the given tokens were generated from an ABAP Kettensatz (chain) statement, i.e. the first two
	 * tokens share the same offset.
	 */
	public static boolean isGeneratedFromAbapKettensatzStatement(UnmodifiableList<IToken> includedTokens) {
		if (includedTokens.size() < 2) {
			return false;
		}
		// Chain expansion copies the prefix tokens onto one reference position, so equal offsets
		// of the first two tokens mark a generated statement.
		return includedTokens.get(0).getOffset() == includedTokens.get(1).getOffset();
	}
}
