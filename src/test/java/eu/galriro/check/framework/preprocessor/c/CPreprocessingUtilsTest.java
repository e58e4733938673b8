/*
 * Tests how macro tokens are handled in entity trees built over C code that CPreprocessor has
 * preprocessed. parseFunction builds function f by hand from token index ranges, with children for
 * its three statements. removePreprocessorTokens edits that tree in place and drops statements
 * made only of macro tokens. revertCPreprocessorTokensToUnpreprocessed returns clones in which
 * each expansion is shown as its invocation from the file's own tokens. applyReplacements is
 * checked separately on a short token list.
 */
package eu.galriro.check.framework.preprocessor.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests stripping and reverting macro tokens in entity trees of preprocessed C code. */
class CPreprocessingUtilsTest {

	/**
	 * Definitions stay as single tokens, so f spans preprocessed indices 2 to 24: void f ( ) { int
	 * a [ ] = { 0 } ; h ( ) ; g ( ) ; }.
	 */
	private static final String CODE = "#define INIT { 0 }\n#define CALL_H h();\nvoid f() {\n int a[] = INIT;\n CALL_H\n g();\n}";

	/**
	 * The unexpanded tokens still hold INIT and CALL_H, which the revert test maps expansions back
	 * to.
	 */
	private final List<IToken> unpreprocessedTokens = ScannerUtils.getTokens(CODE, ELanguage.C, "a.c");

	/** Returns the tree of function f with its three statements, on the preprocessed tokens. */
	private List<ShallowEntity> parseFunction() {
		List<IToken> tokens = new CPreprocessor(ELanguage.C).preprocess("a.c", unpreprocessedTokens);
		// End indices are exclusive: 7 to 16 covers int a [ ] = { 0 } ;, 16 to 20 the expanded h (
		// ) ;, 20 to 24 g ( ) ;.
		ShallowEntity function = entity(EShallowEntityType.METHOD, "f", tokens, 2, 25);
		function.addChild(entity(EShallowEntityType.STATEMENT, "a", tokens, 7, 16));
		function.addChild(entity(EShallowEntityType.STATEMENT, "h", tokens, 16, 20));
		function.addChild(entity(EShallowEntityType.STATEMENT, "g", tokens, 20, 24));
		return new ArrayList<>(List.of(function));
	}

	private static ShallowEntity entity(EShallowEntityType type, String name, List<IToken> tokens, int start, int end) {
		ShallowEntity entity = new ShallowEntity(type, type.name().toLowerCase(), name, tokens, start);
		entity.setEndTokenIndex(end);
		return entity;
	}

	private static String text(ShallowEntity entity) {
		// Joins the entity's tokens from start index up to the exclusive end with spaces.
		return TokenStreamTextUtils.concatTokenTexts(
				entity.getAllTokensOfFile().subList(entity.getStartTokenIndex(), entity.getEndTokenIndex()), " ");
	}

	/** Replacements apply in order; one after an empty insertion at the same index is not lost. */
	@Test
	void appliesReplacementsAfterEmptyOnes() {
		List<IToken> tokens = ScannerUtils.getTokens("a b c", ELanguage.C, "a.c");
		List<IToken> xy = ScannerUtils.getTokens("X Y", ELanguage.C, "a.c");
		List<PreprocessorTokenReplacement> replacements = List.of(replacement(xy.subList(0, 1), 0, 1),
				replacement(List.of(), 1, 1), replacement(xy.subList(1, 2), 1, 2));
		assertEquals("X Y c", TokenStreamTextUtils.concatTokenTexts(
				CPreprocessingUtils.applyReplacements(replacements, tokens), " "));
	}

	private static PreprocessorTokenReplacement replacement(List<IToken> tokens, int start, int end) {
		return new PreprocessorTokenReplacement(new ArrayList<>(tokens), start, end,
				new CPreprocessor.PreprocessorUsageInformation());
	}

	/** Macro tokens are removed in place and entities made only of them disappear. */
	@Test
	void removesMacroTokensFromEntities() {
		List<ShallowEntity> entities = parseFunction();
		List<ShallowEntity> statements = entities.getFirst().getChildren();
		// The h statement consists only of tokens from the CALL_H expansion, while g has none.
		assertTrue(PreprocessorUtils.isEntityMacroExpanded(statements.get(1)));
		assertFalse(PreprocessorUtils.isEntityMacroExpanded(statements.get(2)));

		// Works in place, so the same list is read again afterwards.
		CPreprocessingUtils.removePreprocessorTokens(entities);
		statements = entities.getFirst().getChildren();
		// The all-macro h statement is removed, and { 0 } disappears from within the a statement.
		assertEquals(2, statements.size());
		assertEquals("int a [ ] = ;", text(statements.get(0)));
		assertEquals("g ( ) ;", text(statements.get(1)));
		assertEquals("void f ( ) { int a [ ] = ; g ( ) ; }", text(entities.getFirst()));
	}

	/** Clones get the file's own tokens in place of each expansion; the original tree stays. */
	@Test
	void revertsMacroTokensInClones() {
		List<ShallowEntity> entities = parseFunction();
		// The unpreprocessed tokens locate each expansion's invocation in the file.
		List<ShallowEntity> clones = CPreprocessingUtils.revertCPreprocessorTokensToUnpreprocessed(entities,
				unpreprocessedTokens);
		List<ShallowEntity> statements = clones.getFirst().getChildren();
		assertEquals("int a [ ] = INIT ;", text(statements.get(0)));
		// The whole expanded statement h ( ) ; collapses back to the single invocation token.
		assertEquals("CALL_H", text(statements.get(1)));
		assertEquals("void f ( ) { int a [ ] = INIT ; CALL_H g ( ) ; }", text(clones.getFirst()));
		// The original tree still shows the expanded tokens, so only the clones were changed.
		assertEquals("h ( ) ;", text(entities.getFirst().getChildren().get(1)));
	}

	/** An expansion from an included header has no invocation in the file's own tokens and is left out. */
	@Test
	void revertLeavesOutExpansionsOfIncludedFiles() {
		// The header's tokens come first, so indices 1 to 6 are int n = 1 ; and the 1 is expanded
		// from a.h's own N.
		List<IToken> tokens = new ArrayList<>(new CPreprocessor(ELanguage.C).preprocess("a.h",
				ScannerUtils.getTokens("#define N 1\nint n = N;", ELanguage.C, "a.h")));
		tokens.addAll(new CPreprocessor(ELanguage.C).preprocess("a.c", unpreprocessedTokens));
		List<ShallowEntity> clones = CPreprocessingUtils.revertCPreprocessorTokensToUnpreprocessed(
				List.of(entity(EShallowEntityType.STATEMENT, "n", tokens, 1, 6)), unpreprocessedTokens);
		// The expansion of N has no invocation in a.c's tokens, so it is dropped instead of
		// reverted.
		assertEquals("int n = ;", text(clones.getFirst()));
	}
}
