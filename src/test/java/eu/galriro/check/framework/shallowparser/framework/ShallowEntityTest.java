/*
 * Checks token and tree operations of shallow entities on one small Dart program: a class A with
 * an attribute and a method, followed by an empty statement. Each test parses the code anew. The
 * token filtering in the last test therefore works on clones, and its checks of the original list
 * show that the originals are left as parsed.
 */
package eu.galriro.check.framework.shallowparser.framework;

import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.Pair;
import org.junit.jupiter.api.Test;

/** Tests the token and tree operations of {@link ShallowEntity} and {@link ShallowEntityTraversalUtils}. */
class ShallowEntityTest {

	/** Parses Dart: a class with an attribute and a method, then an empty statement. */
	private static List<ShallowEntity> parse() throws ShallowParserException {
		return ShallowParserFactory.createParser(ELanguage.DART).parseTopLevel(ScannerUtils.getTokens(
				"class A { int p = 2; void f() { var x = 1; if (x > 0) { g(); } h(); } } ;", ELanguage.DART, "t"));
	}

	private static String text(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}

	private static List<String> names(List<ShallowEntity> entities) {
		return entities.stream().map(entity -> entity.getSubtype() + " " + entity.getName()).toList();
	}

	@Test
	void ownTokensLeaveOutChildrenAndEmptySegments() throws ShallowParserException {
		// Child 0 of class A is the attribute p, so child 1 is method f. Its own tokens are those
		// not covered by children. The children follow one another with no tokens in between, so
		// only the head up to '{' and the closing '}' remain.
		ShallowEntity method = parse().getFirst().getChildren().get(1);
		assertEquals("void f ( ) {", text(method.ownStartTokens()));
		assertEquals(List.of("void f ( ) {", "}"), method.ownTokens().stream().map(ShallowEntityTest::text).toList());
	}

	@Test
	void traversalFindsNestedParentsAndSiblings() throws ShallowParserException {
		List<ShallowEntity> entities = parse();
		ShallowEntity type = entities.getFirst();
		// This collects statements under methods at any depth, in source order, so g is found
		// inside the if.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.findNestedEntities(entities, METHOD,
				method -> true, STATEMENT);
		assertEquals(List.of("local variable x", "if null", "simple statement g", "simple statement h"),
				names(statements));
		assertEquals(List.of("attribute p"),
				names(ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(List.of(type), ATTRIBUTE)));
		// g sits in the if, which sits in f, so the method is found two levels up.
		Pair<ShallowEntity, Integer> methodAndDepth = ShallowEntityTraversalUtils
				.findParentEntityAndCountDepth(statements.get(2), entity -> entity.getType() == METHOD).orElseThrow();
		assertEquals("f", methodAndDepth.getFirst().getName());
		assertEquals(2, methodAndDepth.getSecond());
		// The sibling after the if is h, not g, since g is the if's child. h is f's last child and
		// has no following sibling.
		assertEquals(statements.get(3), ShallowEntityTraversalUtils.getSubsequentSiblingEntity(statements.get(1)));
		assertNull(ShallowEntityTraversalUtils.getSubsequentSiblingEntity(statements.get(3)));
		assertTrue(ShallowEntityTraversalUtils.findParentEntity(type, entity -> true).isEmpty());
	}

	@Test
	void filteringTokensMovesIndicesOfClonesOnly() throws ShallowParserException {
		List<ShallowEntity> entities = parse();
		List<ShallowEntity> clones = ShallowEntityUtils.cloneShallowEntities(entities);
		// The predicate picks the tokens to drop: every ';' is removed, and the entity that held
		// only the top-level ';' is then collapsed away.
		ShallowEntity.filterTokens(clones, token -> token.getType() == ETokenType.SEMICOLON);
		ShallowEntity.collapseEmptyEntities(clones);

		// the empty statement ';' lost its only token and is gone
		assertEquals(List.of("class A"), names(clones));
		ShallowEntity method = clones.getFirst().getChildren().get(1);
		assertEquals("void f ( ) { var x = 1 if ( x > 0 ) { g ( ) } h ( ) }", text(method.includedTokens()));
		// After filtering, parent links inside the clones still point to clone entities.
		assertEquals(method, method.getChildren().get(1).getParent());
		// The original list still has both entities, and p keeps its ';'.
		assertEquals(2, entities.size());
		assertEquals("int p = 2 ;", text(entities.getFirst().getChildren().getFirst().includedTokens()));
	}
}
