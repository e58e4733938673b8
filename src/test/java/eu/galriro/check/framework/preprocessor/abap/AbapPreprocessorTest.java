package eu.galriro.check.framework.preprocessor.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.junit.jupiter.api.Test;

/** Tests the ABAP preprocessor on scanned ABAP code. */
class AbapPreprocessorTest {

	private static final String PATH = "src/zfg.abap";

	private static final String BOUNDARY = "*\"" + "-".repeat(70) + "\n";

	private static List<IToken> preprocess(String code) {
		return PreprocessorFactory.createLocalPreprocessor(ELanguage.ABAP).orElseThrow().preprocess(PATH,
				ScannerUtils.getTokens(code, ELanguage.ABAP, PATH));
	}

	/** Chain statements become single statements; the copies sit on the next code token. */
	@Test
	void expandsChainStatements() {
		List<IToken> result = preprocess("REPORT zr.\nWRITE: a, \"first\n b, c.");
		assertEquals("REPORT zr . WRITE a . WRITE \"first b . WRITE c .", TokenStreamTextUtils.concatTokenTexts(result, " "));
		assertEquals(result.get(8).getOffset(), result.get(6).getOffset());
		assertFalse(AbapPreprocessor.isGeneratedFromAbapKettensatzStatement(
				CollectionUtils.asUnmodifiable(result.subList(3, 5))));
		assertTrue(AbapPreprocessor.isGeneratedFromAbapKettensatzStatement(
				CollectionUtils.asUnmodifiable(result.subList(10, 12))));
	}

	/** The commented interface of a function module becomes part of the FUNCTION statement. */
	@Test
	void uncommentsFunctionInterface() {
		List<IToken> result = preprocess("FUNCTION z_add.\n" + BOUNDARY + "*\"  IMPORTING\n*\"     VALUE(IV_A) TYPE I\n"
				+ BOUNDARY + "  WRITE iv_a.\nENDFUNCTION.");
		assertEquals("FUNCTION z_add IMPORTING VALUE ( IV_A ) TYPE I . WRITE iv_a . ENDFUNCTION .",
				TokenStreamTextUtils.concatTokenTexts(result, " "));
	}

	/** Commas in parentheses do not split a chain; a called function module is no definition. */
	@Test
	void keepsNestedCommasAndCalls() {
		String code = "CALL FUNCTION 'Z_F'.\nWRITE: f( a, b ), c.\n" + BOUNDARY + "*\" x";
		assertEquals("CALL FUNCTION 'Z_F' . WRITE f ( a , b ) . WRITE c . " + BOUNDARY.strip() + " *\" x",
				TokenStreamTextUtils.concatTokenTexts(preprocess(code), " "));
	}
}
