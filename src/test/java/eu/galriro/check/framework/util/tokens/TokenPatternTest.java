/*
 * Exercises TokenPattern on Java tokens. Patterns are built from sequence, repeated, optional,
 * alternative, skip, anchor and look-around steps with numbered groups, and run through
 * matchAtStartOf, findFirstMatch, matchFully, findNonOverlappingMatches and matchAtCurrentPosition
 * on a TokenStream. The expectations show greedy repetition that backtracks, groups that
 * accumulate across steps and sub-patterns, and null as the result of a failed match.
 */
package eu.galriro.check.framework.util.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Tests the pattern rules on Java tokens. */
class TokenPatternTest {

	private static List<IToken> java(String code) {
		return ScannerUtils.getTokens(code, ELanguage.JAVA, "T.java");
	}

	private static String texts(List<IToken> tokens) {
		return String.join(" ", tokens.stream().map(IToken::getText).toList());
	}

	@Test
	void groupsAccumulateAndRepeatedBacktracks() {
		Set<ETokenType> identifier = Set.of(ETokenType.IDENTIFIER);
		// Both group(0) calls feed the same group, so it spans the first name and the repeated
		// ".name" parts. At "x" the pattern fails on "="; at "a" the repetition first takes ".b.m"
		// and then gives back ".m".
		TokenPattern qualifiedCall = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(identifier).group(0)
				.repeated(ETokenType.DOT, identifier).group(0).sequence(ETokenType.DOT, identifier, ETokenType.LPAREN);
		// The repetition gives back ".m" so that the final ". m (" matches.
		assertEquals("a.b", qualifiedCall.findFirstMatch(java("x = a.b.m(1);")).groupString(0));

		// Groups of sub-patterns and optional parts are visible; a group that captured nothing is absent.
		TokenPattern value = TokenPattern.of().sequence(ETokenType.LPAREN)
				.sequence(TokenPattern.of().sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
				.group(0).optional(TokenPattern.of().sequence(ETokenType.COMMA, ETokenType.IDENTIFIER, ETokenType.COLON)
						.skipUntil(ETokenType.RPAREN).group(1))
				.sequence(ETokenType.RPAREN);
		// groupTexts lists the separate tokens of a group, while groupString concatenates them
		// without spaces. The optional part's skipUntil stops before ")", so group 1 is the single
		// literal "1.2".
		TokenPatternMatch withVersion = value.matchFully(java("(a.b, v: 1.2)"));
		assertEquals(List.of("a", ".", "b"), withVersion.groupTexts(0));
		assertEquals("1.2", withVersion.groupString(1));
		// In "(a)" the optional part matches nothing, so group 1 is reported as absent by all
		// three accessors, not as present but empty.
		TokenPatternMatch plain = value.matchFully(java("(a)"));
		assertFalse(plain.hasGroup(1));
		assertEquals(Optional.empty(), plain.groupTokenCount(1));
		assertEquals(List.of(), plain.groupTokens(1));

		// Repeated matches zero or more times; each repetition adds to the group.
		TokenPattern annotations = TokenPattern.of().repeated(TokenPattern.of().sequence(ETokenType.AT_OPERATOR)
				.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)).group(0);
		// "@A(x)" is 5 tokens and "@b.C" is 4, giving 9. With zero annotations the pattern still
		// matches, yet group 0 is absent.
		assertEquals(Optional.of(9), annotations.matchAtStartOf(java("@A(x) @b.C final E e")).groupTokenCount(0));
		assertEquals(Optional.empty(), annotations.matchAtStartOf(java("final E e")).groupTokenCount(0));
	}

	@Test
	void skips() {
		// skipTo consumes the "String" token it stops on, so the next sequence takes the variable
		// name. skipUntil leaves the semicolon unconsumed.
		TokenPattern finalString = TokenPattern.of().sequence(ETokenType.FINAL)
				.skipTo(ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("String"))).sequence(ETokenType.IDENTIFIER)
				.group(0).sequence(ETokenType.EQ).skipUntil(ETokenType.SEMICOLON).group(1);
		// skipTo consumes "String" (else NAME would be "String"), skipUntil stops before ";".
		TokenPatternMatch match = finalString.findFirstMatch(java("private static final String NAME = \"a\" + B;"));
		assertEquals(List.of("NAME"), match.groupTexts(0));
		assertEquals("\"a\" + B", texts(match.groupTokens(1)));
		// Without a closing semicolon the skipUntil step fails, so no match is found at all.
		assertNull(finalString.findFirstMatch(java("final String NAME = \"a\"")));

		// skipNested takes both brackets; without "optional" it must be present; unbalanced fails.
		TokenPattern call = TokenPattern.of().sequence(ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).group(0);
		// The captured group includes the outer brackets and the nested pair.
		assertEquals("( a , ( b ) )", texts(call.matchAtStartOf(java("f(a, (b)) + 1")).groupTokens(0)));
		assertNull(call.matchAtStartOf(java("f + 1")));
		assertNull(call.matchAtStartOf(java("f(a")));
	}

	@Test
	void anchorsAndLookArounds() {
		// The pattern is anchored to the stream start and must end at stream end or at ";". In the
		// first input the stray ")" after the calls stops the match, and the later ")" is not at
		// the start, so nothing matches.
		TokenPattern chain = TokenPattern.of().beginningOfStream().sequence(ETokenType.RPAREN)
				.repeated(TokenPattern.of().sequence(ETokenType.DOT, ETokenType.IDENTIFIER)
						.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false))
				.group(1).alternative(TokenPattern.of().endOfStream(), TokenPattern.of().sequence(ETokenType.SEMICOLON));
		List<TokenPatternMatch> matches = chain.findNonOverlappingMatches(java(") .a() .b(x) ) .c()"));
		assertEquals(0, matches.size());
		matches = chain.findNonOverlappingMatches(java(") .a() .b(x)"));
		assertEquals(1, matches.size());
		assertEquals(".a().b(x)", matches.getFirst().groupString(1));

		// "a" is followed by a dot and "b" is preceded by one, so only the free names "x" and "c"
		// match.
		TokenPattern unqualified = TokenPattern.of().notPrecededBy(ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
				.group(0).notFollowedBy(ETokenType.DOT);
		assertEquals(List.of("x", "c"), unqualified.findNonOverlappingMatches(java("x = a.b + c;")).stream()
				.map(m -> m.groupString(0)).toList());

		// Alternatives are tried in order, with backtracking into a later alternative.
		TokenPattern name = TokenPattern.of().alternative(TokenPattern.of().sequence(ETokenType.IDENTIFIER),
				TokenPattern.of().sequence(ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER)).group(0)
				.endOfStream();
		// The first alternative takes just "a", but endOfStream then fails, so matching backtracks
		// into the two-part alternative.
		assertEquals("a.b", name.matchAtStartOf(java("a.b")).groupString(0));
	}

	@Test
	void matchEntryPoints() {
		List<IToken> tokens = java("+ a b c");
		TokenPattern identifier = TokenPattern.of().sequence(ETokenType.IDENTIFIER).group(0);
		// "+" comes first, so anchoring at the start fails while findFirstMatch skips ahead to
		// "a". matchFully fails on [a, b] because "b" is left over.
		assertNull(identifier.matchAtStartOf(tokens));
		assertEquals("a", identifier.findFirstMatch(tokens).groupString(0));
		assertNull(identifier.matchFully(tokens.subList(1, 3)));
		assertNull(identifier.findFirstMatch(List.of()));

		// matchFully backtracks until the whole list is used.
		TokenPattern names = TokenPattern.of().repeated(ETokenType.IDENTIFIER).group(0)
				.sequence(ETokenType.IDENTIFIER);
		// The repetition first swallows a and b, then gives b back so the final identifier step
		// can match.
		assertEquals("a b", texts(names.matchFully(tokens.subList(1, 4)).groupTokens(0)));

		TokenPattern constructor = TokenPattern.of().sequence(ETokenType.NEW).group(0)
				.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
				.sequence(ETokenType.LPAREN).group(1);
		// Each match ends at "(" before the next "new", so the three nested constructions do not
		// overlap. The tokens strictly between groups 0 and 1 are the qualified type names.
		assertEquals(List.of("A", "b . C", "D"),
				constructor.findNonOverlappingMatches(java("x = new A(new b.C(new D()));")).stream()
						.map(m -> texts(m.tokensBetweenGroupsExclusive(0, 1))).toList());
	}

	@Test
	void matchAtCurrentPositionDoesNotAdvance() {
		List<IToken> tokens = java("a.b(1) c");
		// Position 2 is "b" in the tokens a . b ( 1 ) c.
		TokenStream stream = new TokenStream(tokens, 2);
		TokenPattern call = TokenPattern.of().notPrecededBy(ETokenType.COMMA).sequence(TokenPattern.of()
				.sequence(ETokenType.IDENTIFIER).group(1).skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false)
				.group(2)).group(0);
		// Group 0 covers "b ( 1 )", 4 tokens. The look-behind passes because the token before is
		// "." and not ",", and the stream position stays at "b".
		TokenPatternMatch match = call.matchAtCurrentPosition(stream);
		assertEquals(Optional.of(4), match.groupTokenCount(0));
		assertEquals("(1)", match.groupString(2));
		assertSame(tokens.get(2), stream.peekCurrent());

		// The look-behind sees the tokens before the position.
		assertNull(TokenPattern.of().notPrecededBy(ETokenType.DOT).matchAtCurrentPosition(stream));

		// The stream has seven tokens, so moving from 2 by 5 reaches the end; peekCurrent then
		// returns null.
		stream.advancePosition(5);
		assertTrue(stream.isExhausted());
		assertNull(stream.peekCurrent());
	}
}
