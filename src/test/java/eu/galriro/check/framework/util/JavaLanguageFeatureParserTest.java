package eu.galriro.check.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JavaLanguageFeatureParserTest {

	private static final JavaLanguageFeatureParser PARSER = LanguageFeatureParser.JAVA;

	/** Package, parameter, modifier and initializer queries on Java entities; C++ static members. */
	@Test
	void readsDeclarations() {
		ShallowEntity root = LineEntityTrees.build(ELanguage.JAVA,
				"package a.b;                                           //META|package|a.b",
				"class A {                                              //TYPE|class|A",
				"	private static final int X = f(1) + 2;              //ATTRIBUTE|attribute|X",
				"	@Ann(v = 1) int y = g((final int z) -> z);           //ATTRIBUTE|attribute|y",
				"	int w;                                              //ATTRIBUTE|attribute|w",
				"	@Ann(v = 1) void m(Map<K, V> map, final int... n) { //METHOD|method|m",
				"	}",
				"	void none() {                                       //METHOD|method|none",
				"	}",
				"}");
		List<ShallowEntity> members = root.getChildren().getLast().getChildren();
		assertEquals(Optional.of("a.b"), PARSER.getPackageName(root.getChildren()));
		assertEquals(Optional.empty(), PARSER.getPackageName(members));
		assertEquals(List.of("Map<K,V>map", "finalint...n"),
				PARSER.getSplitParameterTokens(members.get(3)).stream().map(JavaLanguageFeatureParserTest::text).toList());
		assertEquals(List.of(), PARSER.getSplitParameterTokens(members.get(4)));
		assertTrue(PARSER.isFinal(members.get(0)));
		assertFalse(PARSER.isFinal(members.get(1)));
		assertEquals("f(1)+2", text(PARSER.getFieldDeclarationTokens(members.get(0))));
		assertEquals(List.of(), PARSER.getFieldDeclarationTokens(members.get(2)));
		assertEquals("1", text(PARSER.extractParameterTokens(PARSER.getFieldDeclarationTokens(members.get(0)))));

		List<ShallowEntity> cppMembers = LineEntityTrees.build(ELanguage.CPP,
				"struct S {            //TYPE|struct|S",
				"	static int a;      //ATTRIBUTE|attribute|a",
				"	int b;             //ATTRIBUTE|attribute|b",
				"};").getChildren().getFirst().getChildren();
		assertTrue(LanguageFeatureParser.CPP.isStatic(cppMembers.get(0)));
		assertFalse(LanguageFeatureParser.CPP.isStatic(cppMembers.get(1)));
	}

	private static String text(List<IToken> tokens) {
		return String.join("", tokens.stream().map(IToken::getText).toList());
	}
}
