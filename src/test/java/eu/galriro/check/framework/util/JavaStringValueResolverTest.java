/*
 * Checks that string expressions resolve from literals and final String fields of the class tree,
 * and stay empty otherwise.
 */
package eu.galriro.check.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class JavaStringValueResolverTest {

	/**
	 * A1 and B are final constants. C is not final, D is final but set by a call, and E in the
	 * nested class builds on B.
	 */
	private static final JavaStringValueResolver RESOLVER = new JavaStringValueResolver(LineEntityTrees.build(
			ELanguage.JAVA,
			"class A {                                     //TYPE|class|A",
			"	private static final String A1 = \"a\";     //ATTRIBUTE|attribute|A1",
			"	static final String B = A1 + \"b\";         //ATTRIBUTE|attribute|B",
			"	static String C = \"c\";                    //ATTRIBUTE|attribute|C",
			"	final String D = compute();                 //ATTRIBUTE|attribute|D",
			"	class Inner {                               //TYPE|class|Inner",
			"		final String E = B + \"e\";             //ATTRIBUTE|attribute|E",
			"	}",
			"}"));

	/** Literals and final String fields (also of nested types) are joined. */
	@Test
	void resolvesConcatenationOfLiteralsAndConstants() {
		// E + "!" expands to B + "e" + "!", then to A1 + "b" + "e" + "!", giving "abe!".
		assertEquals(Optional.of("abe!"), resolve("E + \"!\""));
		assertEquals(Optional.of("ab"), resolve("B"));
	}

	/** Non-final fields, unresolvable initializers, calls and other operators give no value. */
	@Test
	void leavesUnresolvableExpressionsEmpty() {
		// C is not final, D's initializer is a call, x is unknown and f() is a call. Minus is no
		// string join, so each of these gives empty.
		assertEquals(Optional.empty(), resolve("C"));
		assertEquals(Optional.empty(), resolve("D"));
		assertEquals(Optional.empty(), resolve("A1 + x"));
		assertEquals(Optional.empty(), resolve("A1 + f()"));
		assertEquals(Optional.empty(), resolve("A1 - \"b\""));
	}

	private static Optional<String> resolve(String expression) {
		return RESOLVER.resolveStringExpression(ScannerUtils.getTokens(expression, ELanguage.JAVA, "Test"));
	}
}
