package eu.galriro.check.framework.preprocessor.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the local C preprocessor on scanned C, C++ and Objective-C code. */
class CPreprocessorTest {

	private static final String PATH = "src/util/a.c";

	private static List<IToken> scan(String code, ELanguage language) {
		return ScannerUtils.getTokens(code, language, PATH);
	}

	private static List<IToken> preprocess(String code, ELanguage language) {
		return PreprocessorFactory.createLocalPreprocessor(language).orElseThrow().preprocess(PATH,
				scan(code, language));
	}

	/** Returns the texts of the preprocessed tokens without macro definitions. */
	private static String preprocessedText(String code) {
		return TokenStreamTextUtils.concatTokenTexts(preprocess(code, ELanguage.C).stream()
				.filter(token -> !token.getText().matches("(?s)#(define|undef).*")).toList(), " ");
	}

	/** Definitions stay, invocations are replaced by macro tokens placed at the invocation. */
	@Test
	void expandsMacrosOfTheFile() {
		List<IToken> tokens = scan("#define MAX(a, b) ((a) > (b) ? (a) : (b))\n#define LIMIT 10\nint x =\n  MAX(y, LIMIT);",
				ELanguage.C);
		List<IToken> result = new CPreprocessor(ELanguage.C).preprocess(PATH, tokens);
		assertEquals("#define MAX(a, b) ((a) > (b) ? (a) : (b))|#define LIMIT 10|int|x|=|(|(|y|)|>|(|10|)|?|(|y|)|:|(|10|)|)|;",
				TokenStreamTextUtils.concatTokenTexts(result, "|"));
		IToken invocation = tokens.get(5);
		assertEquals("MAX", invocation.getText());
		for (IToken token : result.subList(5, 22)) {
			assertTrue(PreprocessedTokenStreamUtils.isTokenMacroExpanded(token));
			assertEquals(invocation.getOffset(), token.getOffset());
			assertEquals(3, token.getLineNumber());
		}
		assertSame(tokens.get(4), result.get(4));
		assertSame(tokens.getLast(), result.getLast());
	}

	/** Compiler-defined macros depend on the file, the line and the language. */
	@Test
	void expandsCompilerDefinedMacros() {
		assertEquals("f ( \"src/util/a.c\" , 2 , 0 ) ; int g ( void ) ; 1 0 long unsigned int",
				preprocessedText("f(__FILE__,\n __LINE__, __INCLUDE_LEVEL__);\nint WINAPI g(void);\n"
						+ "__TEAMSCALE_IS_C__ __TEAMSCALE_IS_CPP__ __SIZE_TYPE__"));
	}

	/** _Pragma and __pragma become pragma directives, the file-matches macro 1 or 0. */
	@Test
	void evaluatesNonStandardSemanticsMacros() {
		List<IToken> result = preprocess(
				"_Pragma(\"pack(push, 1)\") __pragma(warning(disable: 4996)) __TEAMSCALE_FILE_MATCHES(\"src/.*\\.c\") __TEAMSCALE_FILE_MATCHES(\"test/.*\")",
				ELanguage.CPP);
		assertEquals("#pragma pack(push, 1)|#pragma warning ( disable : 4996 )|1|0",
				TokenStreamTextUtils.concatTokenTexts(result, "|"));
		assertEquals(ETokenType.PREPROCESSOR_DIRECTIVE, result.getFirst().getType());
		assertTrue(result.stream().allMatch(PreprocessedTokenStreamUtils::isTokenMacroExpanded));
	}

	/** Macros in pragmas are expanded within the one directive token, also over continued lines. */
	@Test
	void expandsMacrosInPragmas() {
		List<IToken> result = preprocess("#define THREADS 4\n#pragma omp parallel \\\n num_threads(THREADS)\n#pragma once",
				ELanguage.C);
		assertEquals("#pragma omp parallel num_threads ( 4 )", result.get(1).getText());
		assertTrue(PreprocessedTokenStreamUtils.isTokenMacroExpanded(result.get(1)));
		assertFalse(PreprocessedTokenStreamUtils.isTokenMacroExpanded(result.get(2)));
	}

	/** Include directives are kept and parsed, macro names in them are not expanded. */
	@Test
	void keepsAndParsesIncludeDirectives() {
		List<IToken> result = preprocess(
				"#define H \"b.h\"\n#include \"a.h\" // first\n#include\t<sys/types.h>\n#import<Foundation/Foundation.h>\n#include H",
				ELanguage.OBJECTIVE_C);
		assertEquals(5, result.size());
		IncludeDirective quoted = IncludeDirective.createFromToken(result.get(1)).orElseThrow();
		assertEquals("a.h", quoted.getIncludedFilePath());
		assertTrue(quoted.isInclude() && quoted.isUsingQuotes());
		assertEquals("sys/types.h", IncludeDirective.createFromToken(result.get(2)).orElseThrow().getIncludedFilePath());
		IncludeDirective imported = IncludeDirective.createFromToken(result.get(3)).orElseThrow();
		assertTrue(imported.isImport() && !imported.isUsingQuotes());
		assertEquals("Foundation/Foundation.h", imported.getIncludedFilePath());
		assertTrue(IncludeDirective.createFromToken(result.get(4)).isEmpty());
	}

	/** An @ joins the expansion next to it to an Objective-C keyword; an @ expanded at the end stays. */
	@Test
	void mergesObjectiveCAtTokens() {
		List<IToken> result = preprocess(
				"#define KEYWORD(word) @word\n#define IFACE interface\n#define AT @\nKEYWORD(interface) A @end @ IFACE B @end AT",
				ELanguage.OBJECTIVE_C);
		assertEquals("@interface|A|@end|@interface|B|@end|@",
				TokenStreamTextUtils.concatTokenTexts(result.subList(3, result.size()), "|"));
		assertEquals(1, ScannerUtils.getTokens(result.get(6).getText(), ELanguage.OBJECTIVE_C, PATH).size());
	}

	/** #, ## and __VA_ARGS__, with empty arguments as placemarkers. */
	@Test
	void appliesOperatorsAndVariableArguments() {
		assertEquals("\"a + \\\"b\\\"\" \"\" xy x y ; f ( 1 , 2 ) ; f ( ) ; g ( 0 )",
				preprocessedText("#define STR(x) #x\n#define CAT(a, b) a ## b\n#define LOG(...) f(__VA_ARGS__)\n"
						+ "#define G(x, ...) g(x __VA_ARGS__)\n"
						+ "STR(a +  \"b\") STR() CAT(x, y) CAT(x,) CAT(, y) CAT(,); LOG(1, 2); LOG(); G(0)"));
	}

	/** Arguments are expanded before substitution, but not as operands of # and ##; comments in them are dropped. */
	@Test
	void expandsArgumentsOnlyOutsideOperators() {
		assertEquals("\"ONE two\" ONE_ ( 1 ) ( ( 1 ) )", preprocessedText(
				"#define ONE 1\n#define STR(x) #x\n#define CAT(a, b) a ## b\n#define ID(x) (x)\n"
						+ "STR(ONE /* c */ two) CAT(ONE, _) ID(ONE // c\n) ID(ID(ONE))"));
	}

	/** A macro is not expanded again while its replacement is rescanned, neither directly nor indirectly. */
	@Test
	void stopsRecursion() {
		assertEquals("x + 1 ; A B A ; f ( f ( 2 ) )",
				preprocessedText("#define x x + 1\n#define A B A\n#define B A B\n#define f(y) f(y)\nx; A; f(f(2))"));
	}

	/**
	 * The rescan completes an invocation with the tokens following it; #undef and redefinition take effect in order; a
	 * definition may continue over a CRLF line end.
	 */
	@Test
	void rescansWithFollowingTokensInOrderOfDefinitions() {
		assertEquals("2 + 1 ; N ; 3 ;", preprocessedText(
				"#define INC(v) \\\r\n  v + 1\r\n#define CALL INC\nCALL(2);\n#define N 1\n#undef N\nN;\n#define N 2\n#define N 3\nN;"));
	}

	/** Conditionals and unknown directives are kept and not evaluated; all branches stay. */
	@Test
	void keepsConditionalsAndUnknownDirectives() {
		assertEquals("#if 0 a ; #else b ; #endif #warning x 1 ;",
				preprocessedText("#if 0\n#define A 1\na;\n#else\nb;\n#endif\n#warning x\nA;"));
	}

	/** Wrong argument counts, unterminated argument lists and bad regexes leave the invocation unexpanded. */
	@Test
	void leavesInvalidInvocationsUnexpanded() {
		assertEquals("F ( 1 , 2 ) ; F ; G ( 1 ) ; __TEAMSCALE_FILE_MATCHES ( \"[\" ) ; F ( 1 #endif )",
				preprocessedText("#define F(x) [x]\n#define G(x, y) x y\nF(1, 2); F; G(1); __TEAMSCALE_FILE_MATCHES(\"[\"); F(1\n#endif\n)"));
	}
}
