/*
 * Checks helpers that read method signatures, call arguments and statement kinds from C-like code.
 * Entities are built with MarkedEntityTrees from markup; method wraps a code string as one METHOD
 * entity named m. Results are compared as token texts joined by spaces, with argument lists joined
 * by bars.
 */
package eu.galriro.check.framework.util.clike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Tests {@link CLikeCheckUtils}. */
class CLikeCheckUtilsTest {

	private static String text(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}

	/**
	 * Separates argument lists with a bar, so an empty list of arguments prints as an empty
	 * string.
	 */
	private static String texts(List<List<IToken>> lists) {
		return lists.stream().map(CLikeCheckUtilsTest::text).collect(Collectors.joining(" | "));
	}

	private static ShallowEntity method(String code) {
		return method(code, ELanguage.JAVA);
	}

	private static ShallowEntity method(String code, ELanguage language) {
		return MarkedEntityTrees.parse("«METHOD/method/m|" + code + "»", language).getFirst();
	}

	@Test
	void signatures() {
		// The return type keeps its nested type arguments, and the modifiers come before it.
		// Arguments split at top-level commas, with final kept.
		ShallowEntity generic = method("public static Map<String, List<Integer>> get(final int a, char[] b) { }");
		assertEquals("Map < String , List < Integer > >", text(CLikeCheckUtils.getMethodReturnType(generic)));
		assertEquals("public static Map < String , List < Integer > >",
				text(CLikeCheckUtils.getMethodModifiersAndReturnType(generic)));
		assertEquals("final int a | char [ ] b", texts(CLikeCheckUtils.getMethodDeclarationArguments(generic)));
		// Return types may be qualified or arrays. A constructor has none, so its empty token list
		// prints as empty.
		assertEquals("name . space . Example",
				text(CLikeCheckUtils.getMethodReturnType(method("protected name.space.Example get() { }"))));
		assertEquals("int [ ]", text(CLikeCheckUtils.getMethodReturnType(method("public int[] get() { }"))));
		assertEquals("void", text(CLikeCheckUtils.getMethodReturnType(method("void run() { }"))));
		assertEquals("", text(CLikeCheckUtils.getMethodReturnType(method("Example() { }"))));
		// C++ pointer and reference marks stay with the type, while the leading const is left out.
		// C# keeps the rectangular array brackets.
		assertEquals("char * *", text(CLikeCheckUtils.getMethodReturnType(method("static char** f() { }", ELanguage.CPP))));
		assertEquals("std :: string &",
				text(CLikeCheckUtils.getMethodReturnType(method("const std::string& f() { }", ELanguage.CPP))));
		assertEquals("int [ , ]", text(CLikeCheckUtils.getMethodReturnType(method("public int[,] F() { }", ELanguage.CS))));
		// A method without parameters gives an empty list.
		assertEquals("", texts(CLikeCheckUtils.getMethodDeclarationArguments(method("void run() { }"))));
	}

	@Test
	void callArgumentsFromOffset() {
		List<IToken> tokens = ScannerUtils.getTokens("x = g(y); foo(a, h(b, c), new int[] {1, 2});", ELanguage.JAVA,
				"test");
		// The offset passed on is the character offset of the foo token, where the call to read
		// starts.
		IToken foo = tokens.stream().filter(token -> token.getText().equals("foo")).findFirst().orElseThrow();
		// Arguments split at the call's top-level commas. The commas inside h(...) and inside the
		// array initializer braces stay within one argument.
		assertEquals("a | h ( b , c ) | new int [ ] { 1 , 2 }",
				texts(CLikeCheckUtils.getMethodArguments(tokens, foo.getOffset())));
		// From offset 0 the first call found is g, so its single argument y is returned.
		assertEquals("y", texts(CLikeCheckUtils.getMethodArguments(tokens, 0)));
	}

	@Test
	void returnOrDeclaration() {
		// A return, a local variable declaration and a plain assignment, in that order.
		List<ShallowEntity> statements = MarkedEntityTrees.parse(
				"«STATEMENT/simple statement|return a;»«STATEMENT/local variable|int b = 1;»"
						+ "«STATEMENT/simple statement|b = 2;»",
				ELanguage.JAVA);
		assertTrue(CLikeCheckUtils.isReturnStatementOrVariableDeclaration(statements.get(0)));
		assertTrue(CLikeCheckUtils.isReturnStatementOrVariableDeclaration(statements.get(1)));
		// An assignment to an existing variable is neither a return nor a declaration.
		assertFalse(CLikeCheckUtils.isReturnStatementOrVariableDeclaration(statements.get(2)));
	}
}
