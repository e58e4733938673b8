/*
 * Tests that TernaryOperatorCheckUtil.findOccurrences returns the token indices of conditional
 * operators in one statement and skips other uses of ?. A helper parses marked code as a single
 * simple statement and renders each hit as its token text followed by its index.
 */
package eu.galriro.check.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.MarkedEntityTrees;

/** Tests {@link TernaryOperatorCheckUtil}. */
class TernaryOperatorCheckUtilTest {

	/** Returns the texts of the tokens found in the statement made of the marked code. */
	private static List<String> find(String markedCode, ELanguage language) {
		ShallowEntity statement = MarkedEntityTrees.parse("«STATEMENT/simple statement|" + markedCode + "»", language)
				.getFirst();
		// The returned indices refer to this list of the statement's own start tokens.
		List<IToken> tokens = statement.ownStartTokens();
		return TernaryOperatorCheckUtil.findOccurrences(statement).stream()
				.map(index -> tokens.get(index).getText() + index).toList();
	}

	@Test
	void ternaries() {
		assertEquals(List.of("?6"), find("int x = a > 0 ? b : c;", ELanguage.C));
		// Nested conditionals give one hit each; in x = a ? b ? 1 : 2 : 3 the two ? are tokens 3
		// and 5.
		assertEquals(List.of("?3", "?5"), find("x = a ? b ? 1 : 2 : 3;", ELanguage.CPP));
		assertEquals(List.of(), find("x = ‹(a > b ? a : b)›;", ELanguage.CPP));
		// The wildcard ? of the generic type is skipped; the conditional ? is token 11.
		assertEquals(List.of("?11"), find("Map<String, ? extends T> m = f ? a : b;", ELanguage.JAVA));
		assertEquals(List.of(), find("List<?> l = a;", ELanguage.JAVA));
		// C# null-conditional ?. and ?[ are not reported.
		assertEquals(List.of("?18"), find("x = a?.b; y = c?[0]; z = d ? e : f;", ELanguage.CS));
		assertEquals(List.of("?18"), find("x = a?.b; f(a?: string); y = c ? d : e;", ELanguage.JAVASCRIPT));
		assertEquals(List.of("?6"), find("o = { k: a ? { b: 1 } : 2 };", ELanguage.JAVASCRIPT));
		// Python's conditional expression is reported at its else token, index 5.
		assertEquals(List.of("else5"), find("x = a if b else c", ELanguage.PYTHON));
		// A ? without a matching : is not reported.
		assertEquals(List.of(), find("x = a ? b;", ELanguage.C));
	}
}
