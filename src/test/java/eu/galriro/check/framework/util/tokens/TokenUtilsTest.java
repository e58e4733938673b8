/*
 * Checks TokenUtils on a fixed Java token list: line and SLOC counting with a shared set of
 * covered lines, end-line estimates for tokens, the comment and macro predicates, comparison by
 * type and text, and picking the first pattern in a list that matches.
 */
package eu.galriro.check.framework.util.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.Pair;
import org.junit.jupiter.api.Test;

class TokenUtilsTest {

	/** Lines 0: code, 1-2: block comment, 3: code with a trailing comment. */
	private static final List<IToken> TOKENS = ScannerUtils.getTokens("int a;\n/* one\n two */\nint b; // c\n",
			ELanguage.JAVA, "A.java");

	@Test
	void countsLinesAndSloc() {
		assertEquals(2, TokenUtils.countSloc(TOKENS, new HashSet<>()));

		// Covered lines are shared: comment lines 1, 2 and 3 are counted first, so only line 0 is left.
		Set<Integer> covered = new HashSet<>();
		assertEquals(3, TokenUtils.getTokenLineCount(EnumSet.of(ETokenClass.COMMENT), TOKENS, covered));
		assertEquals(1, TokenUtils.countSloc(TOKENS, covered));

		IToken blockComment = TOKENS.get(3);
		assertTrue(TokenUtils.isCommentToken(blockComment));
		assertFalse(TokenUtils.isCommentToken(TOKENS.get(0)));
		assertEquals(2, TokenUtils.calculateEndLineByCountingLines(blockComment));
		assertEquals(2, TokenUtils.estimateEndLineByLookahead(blockComment, TOKENS.get(4)));
		assertEquals(0, TokenUtils.estimateEndLineByLookahead(TOKENS.get(0), TOKENS.get(1)));
	}

	@Test
	void predicates() {
		// The origin "##macro##" is what marks a token as macro-generated, the same marker
		// MarkedEntityTrees writes for ‹...› regions.
		IToken macroToken = ScannerUtils.getTokens("x", ELanguage.JAVA, "##macro##").getFirst();
		assertTrue(TokenUtils.isMacroGenerated(macroToken));
		assertFalse(TokenUtils.isMacroGenerated(TOKENS.get(0)));

		List<IToken> other = ScannerUtils.getTokens("int b", ELanguage.JAVA, "B.java");
		// Tokens from different files compare equal on type and text alone. Two nulls are equal,
		// but null and a token are not.
		assertTrue(TokenUtils.isEqualTypeAndText(TOKENS.get(0), other.get(0)));
		assertFalse(TokenUtils.isEqualTypeAndText(TOKENS.get(1), other.get(1)));
		assertTrue(TokenUtils.isEqualTypeAndText(null, null));
		assertFalse(TokenUtils.isEqualTypeAndText(TOKENS.get(0), null));
	}

	@Test
	void choosesFirstMatchingPattern() {
		TokenPattern missing = TokenPattern.text("zzz");
		TokenPattern declaration = TokenPattern.of().sequence(ETokenType.INT, ETokenType.IDENTIFIER).group(0);
		TokenPattern anyIdentifier = TokenPattern.of().sequence(ETokenType.IDENTIFIER);

		// Both declaration and anyIdentifier would match. The list order decides, and the
		// non-matching "zzz" pattern is skipped.
		Pair<TokenPattern, TokenPatternMatch> result = TokenUtils
				.getMatchingPattern(List.of(missing, declaration, anyIdentifier), TOKENS);
		assertSame(declaration, result.getFirst());
		// groupString concatenates "int" and "a" without a separator.
		assertEquals("inta", result.getSecond().groupString(0));

		// Null, not an empty pair, is returned when no pattern matches.
		assertNull(TokenUtils.getMatchingPattern(List.of(missing), TOKENS));
	}
}
