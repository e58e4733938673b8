/*
 * Checks the shared Java feature parser on class members built by LineEntityTrees. It covers
 * finality, field initializer tokens and the splitting of method parameters.
 */
package eu.galriro.check.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.junit.jupiter.api.Test;

class JavaLanguageFeatureParserTest {

	private static final JavaLanguageFeatureParser PARSER = LanguageFeatureParser.JAVA;

	/** Modifiers, initializers and parameters are read past annotation arguments and nested brackets. */
	@Test
	void readsDeclarationsPastAnnotationsAndNesting() {
		// members holds class A's children in order: x, y, w, m and none.
		List<ShallowEntity> members = LineEntityTrees.build(ELanguage.JAVA,
				"class A {                                              //TYPE|class|A",
				"	@Ann(v = 1) final int x = 1;                         //ATTRIBUTE|attribute|x",
				"	int y = g((final int z) -> z);                       //ATTRIBUTE|attribute|y",
				"	@Ann(v = 1) int w;                                   //ATTRIBUTE|attribute|w",
				"	void m(Map<K, V> map, final int... n) {             //METHOD|method|m",
				"	}",
				"	void none() {                                       //METHOD|method|none",
				"	}",
				"}").getChildren().getFirst().getChildren();
		// The annotation's arguments before final do not hide it. The final on the lambda
		// parameter inside y's initializer does not make y final.
		assertTrue(PARSER.isFinal(members.get(0)));
		assertFalse(PARSER.isFinal(members.get(1)));
		// Initializer tokens run from after the = to before the semicolon. w has none, and the =
		// inside its annotation is not taken for one.
		assertEquals("1", text(PARSER.getFieldDeclarationTokens(members.get(0))));
		assertEquals("g((finalintz)->z)", text(PARSER.getFieldDeclarationTokens(members.get(1))));
		assertEquals(List.of(), PARSER.getFieldDeclarationTokens(members.get(2)));
		// Parameters split only at top-level commas, so the comma in Map<K, V> stays inside the
		// first parameter and the varargs dots stay with n.
		assertEquals(List.of("Map<K,V>map", "finalint...n"),
				PARSER.getSplitParameterTokens(members.get(3)).stream().map(JavaLanguageFeatureParserTest::text).toList());
		assertEquals(List.of(), PARSER.getSplitParameterTokens(members.get(4)));
	}

	/**
	 * Joins without spaces, so the expected strings show the tokens glued together.
	 */
	private static String text(List<IToken> tokens) {
		return String.join("", tokens.stream().map(IToken::getText).toList());
	}
}
