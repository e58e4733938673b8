/*
 * Exercises token-stream helpers on Java tokens from the java helper. It covers matching of nested
 * open and close tokens, top-level searches and splits that skip nested groups, and sublist
 * extraction. It also covers sequence and type queries, token copies, the nesting-aware iterator
 * and macro origins. Expected numbers are indices into the scanned list, with -1 for not found,
 * and parts renders each split part as space-joined text.
 */
package eu.galriro.check.framework.shallowparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Tests the nesting rules and not-found cases of the token stream helpers, on Java tokens. */
class TokenStreamUtilsTest {

	private static List<IToken> java(String code) {
		return ScannerUtils.getTokens(code, ELanguage.JAVA, "T.java");
	}

	private static List<String> parts(List<List<IToken>> parts) {
		return parts.stream().map(part -> TokenStreamTextUtils.concatTokenTexts(part, " ")).toList();
	}

	@Test
	void matchingTokensStartJustInsideTheGroup() {
		List<IToken> tokens = java("f ( a ( b ) c ) d");
		// Tokens are f 0, ( 1, a 2, ( 3, b 4, ) 5, c 6, ) 7, d 8. From index 2, the inner ( at 3
		// and its ) at 5 cancel, so the ) at 7 matches. Starting on the ( at 1 counts it as nested
		// and finds no match.
		assertEquals(7, TokenStreamUtils.findMatchingClosingToken(tokens, 2, ETokenType.LPAREN, ETokenType.RPAREN));
		assertEquals(-1, TokenStreamUtils.findMatchingClosingToken(tokens, 1, ETokenType.LPAREN, ETokenType.RPAREN));
		// Backwards from index 6, the ) at 5 and ( at 3 cancel, so the ( at 1 matches. From 0
		// nothing precedes, giving -1.
		assertEquals(1, TokenStreamUtils.findMatchingOpeningToken(tokens, 6, ETokenType.LPAREN, ETokenType.RPAREN));
		assertEquals(-1, TokenStreamUtils.findMatchingOpeningToken(tokens, 0, ETokenType.LPAREN, ETokenType.RPAREN));

		List<IToken> ternary = java("a ? b ? c : d : e");
		// Type sets nest the same way: from index 2, the ? at 3 pairs with the colon at 5, so the
		// colon at 7 matches.
		assertEquals(7, TokenStreamUtils.findMatchingClosingToken(ternary, 2, Set.of(ETokenType.QUESTION),
				Set.of(ETokenType.COLON)));

		List<IToken> constructor = java("x = new java.util.List(");
		// Walking back from List at 7 over alternating identifiers and dots ends at java at 3,
		// since new at 2 breaks the pattern. Starting on the DOT at 6 gives -1.
		assertEquals(3, TokenStreamUtils.firstTokenOfAlternatingTypes(constructor, 7, ETokenType.IDENTIFIER,
				ETokenType.DOT));
		assertEquals(-1, TokenStreamUtils.firstTokenOfAlternatingTypes(constructor, 6, ETokenType.IDENTIFIER,
				ETokenType.DOT));
	}

	@Test
	void topLevelSearches() {
		// Indices are x 0, comma 1, f 2, ( 3, y 4, ) 5, ) 6, ; 7. The ) at 5 closes f's group, so
		// the first top-level RPAREN is 6.
		List<IToken> tokens = java("x , f ( y ) ) ;");
		List<ETokenType> open = List.of(ETokenType.LPAREN);
		List<ETokenType> close = List.of(ETokenType.RPAREN);
		// The target is checked before the nesting, so a closing token can be found.
		assertEquals(6, TokenStreamUtils.findFirstTopLevel(tokens, 0, ETokenType.RPAREN, open, close));
		assertEquals(-1, TokenStreamUtils.findFirstTopLevel(tokens, 0, ETokenType.DOT, open, close));
		// An unmatched closing token does not hide the rest of the stream.
		assertEquals(7, TokenStreamUtils.findFirstTopLevel(tokens, 5, ETokenType.SEMICOLON, open, close));
		// -1 maps to the list size, an end bound covering the whole stream.
		assertEquals(tokens.size(), TokenStreamUtils.endIndexIfNotFound(-1, tokens));
	}

	@Test
	void splits() {
		// Adjacent commas give an empty part, and plain split ignores nesting, so the comma inside
		// b(c,d) also splits.
		assertEquals(List.of("a", "", "b ( c", "d )"),
				parts(TokenStreamUtils.split(java("a,,b(c,d)"), ETokenType.COMMA)));
		// An empty list still yields one empty part.
		assertEquals(List.of(""), parts(TokenStreamUtils.split(List.of(), ETokenType.COMMA)));
		// The leading dot gives an empty first part, while the dot inside the parentheses is
		// nested and does not split.
		assertEquals(List.of("", "a ( x . y )", "b ( )"), parts(TokenStreamUtils.splitWithNesting(
				java(".a(x.y).b()"), ETokenType.DOT, ETokenType.LPAREN, ETokenType.RPAREN)));

		List<ETokenType> open = List.of(ETokenType.LPAREN, ETokenType.LBRACE);
		List<ETokenType> close = List.of(ETokenType.RPAREN, ETokenType.RBRACE);
		// Splitting halts at the first unmatched closer, so + d after the extra ) is in no part.
		// The comma inside the braces is nested.
		assertEquals(List.of("a", "g ( b , { c } )"), parts(TokenStreamUtils
				.splitWithNestingHalting(java("a, g(b, {c})) + d"), ETokenType.COMMA, open, close).getFirst()));
		// When the stream starts with the closer, no part is returned at all, unlike split's
		// single empty part.
		assertEquals(List.of(), TokenStreamUtils.splitWithNestingHalting(java(") + d"), ETokenType.COMMA, open, close)
				.getFirst());
	}

	@Test
	void rangesAndSequences() {
		List<IToken> tokens = java("int x = f(a, (b)) + c;");
		// Without an index, the first ( and its matching ) bound the result. From index 5 (a), the
		// next ( is the one at 7, leaving only b.
		assertEquals("a , ( b )", TokenStreamTextUtils.concatTokenTexts(
				TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN, ETokenType.RPAREN), " "));
		assertEquals("b", TokenStreamTextUtils.concatTokenTexts(
				TokenStreamUtils.tokensBetweenWithNesting(tokens, 5, ETokenType.LPAREN, ETokenType.RPAREN)));
		// A group that is never closed gives an empty list.
		assertEquals(List.of(), TokenStreamUtils.tokensBetweenWithNesting(java("f(a"), ETokenType.LPAREN,
				ETokenType.RPAREN));
		// Both bounding tokens are excluded, and the single-argument concat joins the texts
		// without spaces.
		assertEquals("f(a,(b))+c", TokenStreamTextUtils.concatTokenTexts(
				TokenStreamUtils.tokensBetween(tokens, ETokenType.EQ, ETokenType.SEMICOLON)));
		// With no LBRACE in the stream, the result is empty.
		assertEquals(List.of(), TokenStreamUtils.tokensBetween(tokens, ETokenType.LBRACE, ETokenType.SEMICOLON));

		assertTrue(TokenStreamUtils.startsWith(tokens, ETokenType.INT, ETokenType.IDENTIFIER));
		// A one-token list is too short for the two-type prefix.
		assertFalse(TokenStreamUtils.startsWith(tokens.subList(0, 1), ETokenType.INT, ETokenType.IDENTIFIER));
		// Only f at 3 is followed by (; x at 1 is followed by =.
		assertEquals(List.of(3), TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER,
				ETokenType.LPAREN));
		// The range end is exclusive: 3 to 5 covers f and (, while 3 to 4 covers only f.
		assertTrue(TokenStreamUtils.containsSequence(tokens, 3, 5, ETokenType.IDENTIFIER, ETokenType.LPAREN));
		assertFalse(TokenStreamUtils.containsSequence(tokens, 3, 4, ETokenType.IDENTIFIER, ETokenType.LPAREN));
		assertTrue(TokenStreamUtils.containsAll(tokens, ETokenType.PLUS, ETokenType.EQ));
		// Ending the range before the last index leaves out the semicolon at 13.
		assertFalse(TokenStreamUtils.containsAll(tokens, 0, tokens.size() - 1, ETokenType.SEMICOLON));
		assertFalse(TokenStreamUtils.containsAny(tokens, ETokenType.DOT, ETokenType.LBRACE));
		assertEquals(2, TokenStreamUtils.count(tokens, ETokenType.RPAREN));
		// The search starts at the last index 13, the semicolon, so no identifier follows.
		assertEquals(-1, TokenStreamUtils.firstTokenMatching(tokens, 13, ETokenType.IDENTIFIER));
		// The = at index 2 lies in the range 0-5 and has the text =.
		assertEquals(2, TokenStreamUtils.firstTokenOfTypeWithText(tokens, 0, 5, Set.of(ETokenType.EQ), "="));
		assertNull(TokenStreamUtils.getTokenByTypeAndText(tokens, "x", Set.of(ETokenType.STRING_LITERAL)));
		// Offset 10 is where a, token 5, begins.
		assertEquals(5, TokenStreamUtils.indexOfByOffset(tokens, 10));
		// Character offsets 8 to 10 cover f, ( and a.
		assertEquals("f(a", TokenStreamTextUtils.concatTokenTexts(TokenStreamUtils.getTokensBetween(tokens, 8, 10)));
	}

	@Test
	void copiesAndIterates() {
		List<IToken> tokens = java("WRITE: a, (b, c).");
		IToken reference = tokens.get(3);
		// Copies of WRITE and : take the reference comma's offset 8 and keep their own types.
		List<IToken> copies = TokenStreamUtils.copyTokens(reference, tokens.subList(0, 2));
		assertEquals(List.of(8, 8), copies.stream().map(IToken::getOffset).toList());
		assertEquals(ETokenType.COLON, copies.get(1).getType());
		assertEquals(".", TokenStreamUtils.createToken(reference, ".", ETokenType.DOT).getText());
		assertEquals(ELanguage.JAVA, TokenStreamUtils.getLanguage(copies));

		// The iterator starts at index 3. The comma there is at top level, while the comma at 6
		// lies inside the parentheses opened at 4.
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens, 3, List.of(ETokenType.LPAREN),
				List.of(ETokenType.RPAREN));
		List<String> topLevelCommas = new ArrayList<>();
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			if (token.getType() == ETokenType.COMMA) {
				topLevelCommas.add(iterator.getCurrentIndex() + ":" + iterator.isTopLevel());
			}
		}
		assertEquals(List.of("3:true", "6:false"), topLevelCommas);

		// An origin wrapped in ## marks a token as macro-expanded. The most specific origin of the
		// pair is then T.java, the origin of the other token.
		IToken macroToken = ScannerUtils.getTokens("x", ELanguage.JAVA, "##macro##").getFirst();
		assertTrue(PreprocessedTokenStreamUtils.isTokenMacroExpanded(macroToken));
		assertFalse(PreprocessedTokenStreamUtils.isTokenMacroExpanded(reference));
		assertEquals("T.java", TokenStreamUtils.determineMostSpecificOrigin(List.of(macroToken, reference)));
	}
}
