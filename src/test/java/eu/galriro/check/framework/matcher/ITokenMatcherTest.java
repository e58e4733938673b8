/*
 * Checks token matchers against a fixed Java snippet. ETokenType and ETokenClass values act as
 * matchers directly, and factories and the and/or combinators build further ones. The result lists
 * keep the order in which the tokens are scanned.
 */
package eu.galriro.check.framework.matcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Tests the combinators and factories of {@link ITokenMatcher}.
 */
class ITokenMatcherTest {

	/** Returns the texts of the tokens of `a.get(42) "s" while` that the matcher accepts. */
	private static List<String> matching(ITokenMatcher matcher) {
		// Scans to a . get ( 42 ) "s" while, eight tokens whose texts the assertions list.
		List<IToken> tokens = ScannerUtils.getTokens("a.get(42) \"s\" while", ELanguage.JAVA, "t");
		return tokens.stream().filter(matcher::matches).map(IToken::getText).toList();
	}

	@Test
	void matchersSelectTokens() {
		assertEquals(List.of("a", "get"), matching(ETokenType.IDENTIFIER));
		assertEquals(List.of("42", "\"s\""), matching(ITokenMatcher.anyOfClass(ETokenClass.LITERAL)));
		// Neither the string literal nor the keyword while counts as a delimiter.
		assertEquals(List.of(".", "(", ")"), matching(ETokenClass.DELIMITER));
		assertEquals(List.of("(", ")"), matching(ITokenMatcher.anyOfType(Set.of(ETokenType.LPAREN, ETokenType.RPAREN))));
		assertEquals(List.of("get"), matching(ITokenMatcher.hasText("get")));
		assertEquals(List.of("get"), matching(ETokenType.IDENTIFIER.and(ITokenMatcher.matchesRegex("g.*"))));
		// No token's whole text is "e", and none matches, although get and while contain an e, so
		// the regex must match the entire text.
		assertEquals(List.of(), matching(ITokenMatcher.matchesRegex("e")));
		assertEquals(List.of("a", "42", "while"),
				matching(ITokenMatcher.hasText("a").or(ETokenType.INTEGER_LITERAL, ETokenType.WHILE)));
		// With no types given, the matcher accepts nothing.
		assertEquals(List.of(), matching(ITokenMatcher.anyOfType()));
	}
}
