package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for tokens.
 * 
 */
public final class TokenUtils {

	/** Set of token types which should be always be handled case sensitive. */
	public static final UnmodifiableSet<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = CollectionUtils
			.asUnmodifiable(EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL,
					ETokenType.UNTERMINATED_STRING_LITERAL,
					ETokenType.UNTERMINATED_CHARACTER_LITERAL));

	/**
	 * Constant containing token classes containing any piece of code (so all except
	 * whitespace, synthetic tokens and comments)
	 */
	private static final UnmodifiableSet<ETokenType.ETokenClass> NON_COMMENT_TOKEN_CLASSES = CollectionUtils.asUnmodifiable(
			EnumSet.complementOf(EnumSet.of(ETokenType.ETokenClass.COMMENT, ETokenType.ETokenClass.SYNTHETIC,
					ETokenType.ETokenClass.WHITESPACE)));

	/**
	 * Estimates the end line of a token based on the start of the next token.
	 */
	public static int estimateEndLineByLookahead(IToken token, IToken nextToken) {
		// The token ends at the latest on the line before the next token, but never before its own
		// start. E.g. token on 5 and next on 9 gives 8, while a next token on 5 gives 5.
		int tokenEndLine = nextToken.getLineNumber() - 1;
		return Math.max(tokenEndLine, token.getLineNumber());
	}

	/**
	 * Estimates the end line of a token by counting its lines.
	 */
	public static int calculateEndLineByCountingLines(IToken token) {
		// E.g. a token on line 5 whose text spans 3 lines ends on 7. The max keeps the result at
		// least at the start line.
		int tokenEndLine = token.getLineNumber() + StringUtils.countLines(token.getText()) - 1;
		return Math.max(tokenEndLine, token.getLineNumber());
	}

	/**
	 * Checks if two tokens are equal based on their ETokenType and getText().
	 */
	public static boolean isEqualTypeAndText(IToken t1, IToken t2) {
		// Covers identical references, including both being null.
		if (t1 == t2) {
			return true;
		}
		if (t1 == null || t2 == null) {
			return false;
		}
		return t1.getType() == t2.getType() && Objects.equals(t1.getText(), t2.getText());
	}

	/**
	 * Returns the first pattern matching the given collection of tokens out of the
	 * given list of {@link TokenPattern}s.
	 */
	public static Pair<TokenPattern, TokenPatternMatch> getMatchingPattern(
			Collection<TokenPattern> patterns, List<IToken> tokens) {
		for (TokenPattern pattern : patterns) {
			TokenPatternMatch match = pattern.findFirstMatch(tokens);
			if (match != null) {
				return new Pair<>(pattern, match);
			}
		}
		// Null when no pattern matches.
		return null;
	}

	/** Returns true if the given token is a comment token. */
	public static boolean isCommentToken(IToken token) {
		return ETokenType.ETokenClass.COMMENT.matches(token);
	}

	/**
	 * Returns the amount of lines in a token (use this to account for multi-line
	 * tokens).
	 * 
	 * @param tokenClassesToPreserve
	 *            tokens of given token classes are counted.
	 * @param tokens
	 *            the tokens to count tokens for.
	 * @param coveredLines
	 *            a set of lines covered by the tokens in order not to count them
	 *            multiple times.
	 */
	public static int getTokenLineCount(Set<ETokenType.ETokenClass> tokenClassesToPreserve, List<IToken> tokens,
			Set<Integer> coveredLines) {
		int count = 0;
		for (IToken token : tokens) {
			if (tokenClassesToPreserve.contains(token.getType().getTokenClass())) {
				int startLine = token.getLineNumber();
				// The end line is exclusive, e.g. start 5 and 2 lines counts lines 5 and 6.
				int endLine = token.getLineNumber() + StringUtils.countLines(token.getText());
				for (int line = startLine; line < endLine; line++) {
					// Uses a set to avoid counting the comment lines twice. Only counts the line of
					// a token if it wasn't yet added.
					if (coveredLines.add(line)) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Counts the SLOC a list of tokens.
	 */
	public static int countSloc(List<IToken> tokens, Set<Integer> coveredLines) {
		// A line counts if any token outside the comment, synthetic and whitespace classes touches
		// it.
		return getTokenLineCount(NON_COMMENT_TOKEN_CLASSES, tokens, coveredLines);
	}

	/**
	 * Checks whether the given token was created from processing (i.e. "handling")
	 * macros or preprocessor directives by the parser.
	 */
	public static boolean isMacroGenerated(IToken token) {
		// Only tokens whose origin id is exactly this marker count as macro-generated.
		return "##macro##".equals(token.getOriginId());
	}

	/** This class is only a collection of methods and may not be instantiated. */
	private TokenUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
