/*
 * Checks that the lenient and strict scanners from ScannerFactory and ScannerUtils.getTokens agree
 * on Java tokens, that every language scans to EOF, and how malformed input surfaces. It also
 * checks that each C-family, toy and natural-language variant creates tokens of its own class. The
 * package-visible helpers describe, describeAll and types are shared with LexerRulesTest. describe
 * renders type, text, zero-based line, start offset and inclusive end offset, which all expected
 * strings rely on.
 */
package eu.galriro.check.framework.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.util.tokens.WiaTokenUtils;

/**
 * Tests {@link ScannerFactory}, {@link ScannerUtils} and {@link ToyToken}.
 */
class ScannerFactoryTest {

	/** Describes a token as type, text, line, offset and end offset. */
	static String describe(IToken token) {
		// The end offset is inclusive, so a one-character token shows equal bounds, as in x 0 4-4.
		return token.getType() + " " + token.getText() + " " + token.getLineNumber() + " " + token.getOffset() + "-"
				+ token.getEndOffset();
	}

	/** Scans with {@link ScannerUtils} and describes the tokens. */
	static List<String> describeAll(ELanguage language, String text) {
		return ScannerUtils.getTokens(text, language, "test").stream().map(ScannerFactoryTest::describe).toList();
	}

	@Test
	void lenientStrictAndUtilsScanTheSameTokens() throws Exception {
		String text = "int x = 1; // one\r\nreturn \"a b\";";
		List<String> expected = List.of("INT int 0 0-2", "IDENTIFIER x 0 4-4", "EQ = 0 6-6",
				"INTEGER_LITERAL 1 0 8-8", "SEMICOLON ; 0 9-9", "END_OF_LINE_COMMENT // one 0 11-16",
				"RETURN return 1 19-24", "STRING_LITERAL \"a b\" 1 26-30", "SEMICOLON ; 1 31-31");
		assertEquals(expected, describeAll(ELanguage.JAVA, text));

		ILenientScanner lenient = ScannerFactory.newLenientScanner(ELanguage.JAVA, new StringReader(text), "test");
		IScanner strict = ScannerFactory.newScanner(ELanguage.JAVA, text, "test");
		List<String> lenientTokens = new ArrayList<>();
		List<String> strictTokens = new ArrayList<>();
		// The loop reads one token past the nine expected ones to also compare the EOF token,
		// which the getTokens list does not include.
		for (int i = 0; i <= expected.size(); i++) {
			lenientTokens.add(describe(lenient.getNextToken()));
			strictTokens.add(describe(strict.getNextToken()));
		}
		assertEquals(lenientTokens, strictTokens);
		// EOF has empty text and sits at offset 32, the text length, with end offset 31 just
		// before it.
		assertEquals("EOF  1 32-31", lenientTokens.getLast());
	}

	@Test
	void everyLanguageScansToEndOfFile() throws IOException {
		for (ELanguage language : ELanguage.values()) {
			// Each scanner gets at most 21 reads to reach EOF, so one that never reaches it fails
			// the check instead of looping.
			ILenientScanner scanner = ScannerFactory.newLenientScanner(language, "a = \"b\" (1)\n", "test");
			IToken token = scanner.getNextToken();
			for (int i = 0; i < 20 && token.getType() != ETokenType.EOF; i++) {
				token = scanner.getNextToken();
			}
			assertEquals(ETokenType.EOF, token.getType(), language.name());
		}
		// Scanning as SIMULINK gives an empty list for this text.
		assertEquals(List.of(), ScannerUtils.getTokens("anything", ELanguage.SIMULINK, "test"));
	}

	@Test
	void malformedInputGivesErrorTokensOrException() throws Exception {
		assertEquals(List.of("IDENTIFIER s 0 0-0", "EQ = 0 2-2", "UNTERMINATED_STRING_LITERAL \"open 0 4-8",
				"IDENTIFIER x 1 10-10", "ILLEGAL_CHARACTER ` 1 12-12", "UNTERMINATED_COMMENT /* 1 14-15"),
				describeAll(ELanguage.JAVA, "s = \"open\nx ` /*"));

		// The strict scanner instead throws on the third token, the unclosed character literal,
		// and the message begins with its error type.
		IScanner strict = ScannerFactory.newScanner(ELanguage.JAVA, new StringReader("s = 'c"), "test");
		strict.getNextToken();
		strict.getNextToken();
		ScannerException exception = assertThrows(ScannerException.class, strict::getNextToken);
		assertTrue(exception.getMessage().startsWith("Scanner error UNTERMINATED_CHARACTER_LITERAL"));
	}

	@Test
	void toyTokensAreMadeAndCopied() {
		List<IToken> tokens = ScannerUtils.getTokens("var x = null;", ELanguage.TOY, "toy");
		assertEquals(List.of("VAR var 0 0-2", "IDENTIFIER x 0 4-4", "EQ = 0 6-6", "NULL_LITERAL null 0 8-11",
				"SEMICOLON ; 0 12-12"), tokens.stream().map(ScannerFactoryTest::describe).toList());
		ToyToken token = assertInstanceOf(ToyToken.class, tokens.get(1));
		assertEquals(ELanguage.TOY, token.getLanguage());

		// newToken takes type, offset, line, text and origin, in that order, and returns a
		// separate ToyToken.
		ToyToken copy = token.newToken(ETokenType.IDENTIFIER, 20, 3, "y", "other");
		assertNotSame(token, copy);
		assertEquals("IDENTIFIER y 3 20-20", describe(copy));
		assertEquals("other", copy.getOriginId());
	}

	@Test
	void cFamilyVariantsUseTheirTokenClassesAndKeywordSets() {
		// The same words get different types per variant. restrict is a keyword only in C, and
		// class in the C++ variants. gcnew is a keyword only in C++/CLI, where interface follows a
		// separate AT. id is a keyword in both Objective-C variants, where @interface is one
		// token.
		String text = "restrict class gcnew id @interface";
		assertEquals(List.of("RESTRICT", "IDENTIFIER", "IDENTIFIER", "IDENTIFIER", "AT", "IDENTIFIER"),
				types(ELanguage.C, text));
		assertEquals(List.of("IDENTIFIER", "CLASS", "IDENTIFIER", "IDENTIFIER", "AT", "IDENTIFIER"),
				types(ELanguage.CPP, text));
		assertEquals(List.of("IDENTIFIER", "CLASS", "GCNEW", "IDENTIFIER", "AT", "INTERFACE"),
				types(ELanguage.CPP_MS_CLI, text));
		assertEquals(List.of("IDENTIFIER", "IDENTIFIER", "IDENTIFIER", "ID", "INTERFACE"),
				types(ELanguage.OBJECTIVE_C, text));
		assertEquals(List.of("IDENTIFIER", "CLASS", "IDENTIFIER", "ID", "INTERFACE"),
				types(ELanguage.OBJECTIVE_CPP, text));

		List<Class<?>> classes = List.of(CToken.class, CPPToken.class, CppMsCliToken.class, ObjectiveCToken.class,
				ObjectiveCppToken.class);
		List<ELanguage> languages = List.of(ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C,
				ELanguage.OBJECTIVE_CPP);
		// Each language must yield its own token class and language, and newToken must keep that
		// class.
		for (int i = 0; i < languages.size(); i++) {
			IToken token = ScannerUtils.getTokens("x", languages.get(i), "test").getFirst();
			assertSame(classes.get(i), token.getClass());
			assertEquals(languages.get(i), token.getLanguage());
			assertSame(classes.get(i), token.newToken(ETokenType.IDENTIFIER, 0, 0, "y", "o").getClass());
		}
	}

	@Test
	void naturalLanguageScannersTranslateEscapesOfBasicStringsOnly() {
		String text = "[req]\ntext = \"a\\tb\\u0041\" # note\nraw = 'c\\td'\nlong = \"\"\"x\\\n   y\"\"\"";
		List<IToken> tokens = ScannerUtils.getTokens(text, ELanguage.NL_REQUIREMENTS, "wia");
		// The end offset follows the translated text length, so the first string spans 13-18 even
		// though its source reaches the comment at 26.
		assertEquals(List.of("LBRACK [ 0 0-0", "IDENTIFIER req 0 1-3", "RBRACK ] 0 4-4", "IDENTIFIER text 1 6-9",
				"EQ = 1 11-11", "STRING_LITERAL \"a\tbA\" 1 13-18", "END_OF_LINE_COMMENT # note 1 26-31",
				"IDENTIFIER raw 2 33-35", "EQ = 2 37-37", "STRING_LITERAL 'c\\td' 2 39-44", "IDENTIFIER long 3 46-49",
				"EQ = 3 51-51", "STRING_LITERAL \"\"\"xy\"\"\" 3 53-60"),
				tokens.stream().map(ScannerFactoryTest::describe).toList());
		assertInstanceOf(NLRequirementToken.class, tokens.getFirst());
		assertEquals(ELanguage.NL_TESTS, ScannerUtils.getTokens("a", ELanguage.NL_TESTS, "t").getFirst().getLanguage());
		assertEquals(ELanguage.NL_ISSUES,
				ScannerUtils.getTokens("a", ELanguage.NL_ISSUES, "t").getFirst().getLanguage());
		// Only the outer quotes are removed, so the inner quote stays.
		assertEquals("a\"b", WiaTokenUtils.removeStringQuotes("\"a\"b\""));
	}

	/** Returns the token types of the text. */
	static List<String> types(ELanguage language, String text) {
		return ScannerUtils.getTokens(text, language, "test").stream().map(token -> token.getType().name())
				.toList();
	}
}
