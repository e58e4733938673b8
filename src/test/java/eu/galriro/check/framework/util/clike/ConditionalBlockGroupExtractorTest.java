/*
 * Checks how conditional block groups are found in shallow-parsed code. Kotlin and Dart sources go
 * through the real scanner and parser via parseAndExtract, and a C++ tree with macro-marked tokens
 * is built with MarkedEntityTrees. describe flattens each result into one string, so a single
 * assertEquals checks a whole extraction. The tests also cover rejection of entities that do not
 * share a parent, and ConditionalBlockUtils' mapping from subtype to block type and its condition
 * extraction.
 */
package eu.galriro.check.framework.util.clike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Tests {@link ConditionalBlockGroupExtractor} and {@link ConditionalBlockUtils}. */
class ConditionalBlockGroupExtractorTest {

	/** Describes the groups as "TYPE(condition)[statements]" per block. */
	private static String describe(List<ConditionalBlockGroupBase> groups) {
		// Groups are separated by a space and blocks by a comma. The number after each parenthesis
		// is the statement count, not statement text, so "IF(( a > 0 ))1" means one statement.
		return groups.stream().map(group -> group.getClass().getSimpleName() + ":" + group.getCorrespondingBlocks()
				.stream()
				.map(block -> block.getType() + "(" + text(block.getCondition()) + ")"
						+ block.getStatements().size())
				.collect(Collectors.joining(","))).collect(Collectors.joining(" "));
	}

	private static String text(List<IToken> tokens) {
		// Token texts are joined with single spaces whatever the source spacing, so "(x>0)" reads
		// "( x > 0 )" in expectations.
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}

	private static List<ConditionalBlockGroupBase> parseAndExtract(String code, ELanguage language)
			throws Exception {
		List<IToken> tokens = ScannerUtils.getTokens(code, language, "test");
		// Only the top-level parse result is handed over; the extractor itself descends into the
		// function body to find the nested chains.
		return ConditionalBlockGroupExtractor.findCorrespondingBlockGroups(
				ShallowParserFactory.createParser(language).parseTopLevel(tokens));
	}

	@Test
	void kotlinIfChains() throws Exception {
		// The if/else-if/else chain forms one group. The if nested in the else forms a second
		// group after it, while still counting as the else block's single statement.
		String code = "fun f(x: Int) {\n  if (x > 0) {\n    a()\n  } else if (x < 0) {\n    b()\n    c()\n"
				+ "  } else {\n    if (x == 0) {\n      d()\n    }\n  }\n}\n";
		// Kotlin's line-end token after the brace stays in the condition
		assertEquals("IfBlockGroup:IF(( x > 0 ) \n)1,ELSE_IF(( x < 0 ) \n)2,ELSE()1 IfBlockGroup:IF(( x == 0 ) \n)1",
				describe(parseAndExtract(code, ELanguage.KOTLIN)));
	}

	@Test
	void dartSwitch() throws Exception {
		// Cases 1 and 2 fall through. The expectation holds a single CASE(2) block with a() and
		// break, so the empty label "case 1" yields no block of its own.
		String code = "void f(int x) {\n  switch (x) {\n    case 1:\n    case 2:\n      a();\n      break;\n"
				+ "    default:\n      b();\n  }\n}\n";
		List<ConditionalBlockGroupBase> groups = parseAndExtract(code, ELanguage.DART);
		assertEquals("SwitchBlockGroup:CASE(2)2,DEFAULT()1", describe(groups));
		assertEquals("switch", ((SwitchBlockGroup) groups.getFirst()).getSurroundingEntity().getSubtype());
	}

	@Test
	void builtCTreeWithMacros() throws Exception {
		// The macro-marked LOG(x) between if and else if does not break the chain. The
		// macro-marked if (m) with its nested if (n) yields no group. In the switch, CASE(A) keeps
		// one statement, and neither the macro-marked "case B:" nor "label:" starts a block. The
		// trailing bare "else { }" appears in no group.
		List<ShallowEntity> roots = MarkedEntityTrees.parse("""
				«MODULE/file|
				«STATEMENT/if|if (a > 0) { «STATEMENT/simple statement|x = 1;» }»
				‹«STATEMENT/simple statement|LOG(x);»›
				«STATEMENT/else if|else if (b) { «STATEMENT/simple statement|x = 2;» }»
				«STATEMENT/else|else { «STATEMENT/if|if (c) { }» }»
				«STATEMENT/else|else { }»
				‹«STATEMENT/if|if (m) { «STATEMENT/if|if (n) { }» }»›
				«STATEMENT/switch|switch (x) { «META/case|case A:» «STATEMENT/s|y = 1;» ‹«META/case|case B:»› «STATEMENT/s|y = 3;»
				«META/label|label:» «STATEMENT/s|y = 2;» «META/default|default:» «STATEMENT/s|y = 0;» }»
				»""", ELanguage.CPP);
		List<ConditionalBlockGroupBase> groups = ConditionalBlockGroupExtractor.findCorrespondingBlockGroups(
				roots.getFirst());
		assertEquals("IfBlockGroup:IF(( a > 0 ))1,ELSE_IF(( b ))1,ELSE()1 IfBlockGroup:IF(( c ))0 "
				+ "SwitchBlockGroup:CASE(A)1,DEFAULT()1", describe(groups));
		assertInstanceOf(IfBlockGroup.class, groups.getFirst());
	}

	@Test
	void siblingsOfDifferentParents() {
		// The if entity and its own child have different parents, and passing them together must
		// throw IllegalArgumentException.
		List<ShallowEntity> roots = MarkedEntityTrees.parse(
				"«MODULE/file|«STATEMENT/if|if (a) { «STATEMENT/s|x = 1;» }»»", ELanguage.C);
		ShallowEntity ifEntity = roots.getFirst().getChildren().getFirst();
		assertThrows(IllegalArgumentException.class, () -> ConditionalBlockGroupExtractor
				.findCorrespondingBlockGroups(List.of(ifEntity, ifEntity.getChildren().getFirst())));
	}

	@Test
	void subtypesAndCondition() {
		// "elif" maps to ELSE_IF and "if let" to IF, while a loop subtype such as "while" yields
		// null rather than a type.
		assertEquals(EConditionalType.ELSE_IF, ConditionalBlockUtils.getBlockTypeFromEntitySubtype("elif"));
		assertEquals(EConditionalType.IF, ConditionalBlockUtils.getBlockTypeFromEntitySubtype("if let"));
		assertEquals(null, ConditionalBlockUtils.getBlockTypeFromEntitySubtype("while"));
		ShallowEntity ifEntity = MarkedEntityTrees.parse(
				"«STATEMENT/if|if (a &&\n b) { «STATEMENT/s|x = 1;» }»", ELanguage.JAVA).getFirst();
		// The condition ends with the first header line, so "b" on the next line is not part of
		// the extracted tokens.
		assertEquals("( a &&", text(ConditionalBlockUtils.extractCondition(ifEntity)));
	}
}
