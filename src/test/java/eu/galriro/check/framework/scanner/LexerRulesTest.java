/*
 * Pins down language-specific tokenization rules by scanning short snippets with
 * ScannerUtils.getTokens and comparing token types and texts, and sometimes lines and offsets,
 * against exact expected lists. The local helpers texts and typesAndTexts, and the describeAll and
 * types helpers imported from ScannerFactoryTest, all scan with the origin "test", so cases differ
 * only in language and input. The cases cover preprocessor directives, end-of-line tokens,
 * literals with custom delimiters or interpolation, and context-dependent tokens such as regexes,
 * transposes and JSX. They also cover the token class predicates of ETokenType.
 */
package eu.galriro.check.framework.scanner;

import static eu.galriro.check.framework.scanner.ScannerFactoryTest.describeAll;
import static eu.galriro.check.framework.scanner.ScannerFactoryTest.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the special lexer rules of the scanners, grouped by language family.
 */
class LexerRulesTest {

	/** Returns the token texts of the text. */
	private static List<String> texts(ELanguage language, String text) {
		return ScannerUtils.getTokens(text, language, "test").stream().map(IToken::getText).toList();
	}

	/** Returns the token types and texts of the text. */
	private static List<String> typesAndTexts(ELanguage language, String text) {
		return ScannerUtils.getTokens(text, language, "test").stream()
				.map(token -> token.getType() + " " + token.getText()).toList();
	}

	@Test
	void cDirectivesAreOneTokenPerLogicalLine() {
		assertEquals(List.of("PREPROCESSOR_DIRECTIVE #include <a.h> 0 0-13",
				"PREPROCESSOR_DIRECTIVE # define M(x) \\\n  #x ## y 1 15-39", "INT int 4 42-44",
				"IDENTIFIER i 4 46-46", "SEMICOLON ; 4 47-47", "PREPROCESSOR_DIRECTIVE #pragma once 5 49-60"),
				describeAll(ELanguage.C, "#include <a.h>\n# define M(x) \\\n  #x ## y\n\nint i;\n#pragma once"));
		// macro bodies are rescanned alone: # before a non-directive name is an operator
		assertEquals(List.of("HASH", "IDENTIFIER", "HASHHASH", "IDENTIFIER"), types(ELanguage.CPP, "#x ## y"));
		// A #define preceded by other tokens on its line is not a directive, so # becomes HASH and
		// define a plain identifier.
		assertEquals(List.of("IDENTIFIER", "HASH", "IDENTIFIER"), types(ELanguage.CPP, "a #define"));
		// In Objective-C, __attribute__ and id are keywords, and $a scans as one IDENTIFIER.
		assertEquals(List.of("ATTRIBUTE", "ID", "IDENTIFIER", "DIV", "IDENTIFIER"),
				types(ELanguage.OBJECTIVE_C, "__attribute__ id $a / b"));
	}

	@Test
	void objectiveCAtWordsAndStringsAreOneToken() {
		// In Objective-C++ an @ fuses with a following keyword or string into one token, and the
		// escaped quote stays inside the string. A lone @ before [ is AT.
		assertEquals(List.of("INTERFACE @interface", "END @end", "STRING_LITERAL @\"a\\\"b\"", "AT @", "LBRACK ["),
				typesAndTexts(ELanguage.OBJECTIVE_CPP, "@interface @end @\"a\\\"b\" @["));
		// the rescan of "@" + "implementation" by the Objective-C preprocessor must give one token
		assertEquals(1, ScannerUtils.getTokens("@" + "implementation", ELanguage.OBJECTIVE_C, "t").size());
	}

	@Test
	void swiftDirectivesAndEndOfLines() {
		// Swift keeps EOL tokens, and \r\n is one EOL covering offsets 50-51. Directive words such
		// as #if, #sourceLocation and #endif are single PREPROCESSOR_DIRECTIVE tokens. The
		// condition after #if is scanned as ordinary tokens, with 5.0 a floating point literal.
		assertEquals(List.of("PREPROCESSOR_DIRECTIVE #if 0 0-2", "NOT ! 0 4-4", "IDENTIFIER os 0 5-6",
				"LPAREN ( 0 7-7", "IDENTIFIER iOS 0 8-10", "RPAREN ) 0 11-11", "ANDAND && 0 13-14",
				"IDENTIFIER swift 0 16-20", "LPAREN ( 0 21-21", "GTEQ >= 0 22-23", "FLOATING_POINT_LITERAL 5.0 0 24-26",
				"RPAREN ) 0 27-27", "EOL \n 0 28-28", "LET let 1 29-31", "IDENTIFIER x 1 33-33", "EQ = 1 35-35",
				"BOOLEAN_LITERAL true 1 37-40", "OROR || 1 42-43", "BOOLEAN_LITERAL false 1 45-49", "EOL \r\n 1 50-51",
				"EOL \n 2 52-52", "PREPROCESSOR_DIRECTIVE #sourceLocation 3 53-67", "EOL \n 3 68-68",
				"PREPROCESSOR_DIRECTIVE #endif 4 69-74"),
				describeAll(ELanguage.SWIFT, "#if !os(iOS) && swift(>=5.0)\nlet x = true || false\r\n\n#sourceLocation\n#endif"));
		// #selector is not a directive name, so it splits into HASH and an identifier.
		assertEquals(List.of("HASH", "IDENTIFIER"), types(ELanguage.SWIFT, "#selector"));
	}

	@Test
	void endOfLinesForKotlinAndMatlabButNotDart() {
		String text = "a = b\n\nc = d";
		// Kotlin emits one EOL per line break, so the blank line gives two EOL tokens in a row.
		assertEquals(List.of("IDENTIFIER", "EQ", "IDENTIFIER", "EOL", "EOL", "IDENTIFIER", "EQ", "IDENTIFIER"),
				types(ELanguage.KOTLIN, text));
		// Matlab yields the same type sequence for this text.
		assertEquals(types(ELanguage.KOTLIN, text), types(ELanguage.MATLAB, text));
		// Dart emits no EOL tokens, so both statements run together in the stream.
		assertEquals(List.of("IDENTIFIER", "EQ", "IDENTIFIER", "IDENTIFIER", "EQ", "IDENTIFIER"),
				types(ELanguage.DART, text));
		// a Matlab continuation swallows the rest of its line and the line break
		assertEquals(List.of("IDENTIFIER", "EQ", "INTEGER_LITERAL", "PLUS", "INTEGER_LITERAL", "EOL"),
				types(ELanguage.MATLAB, "a = 1 + ... comment\n 2\n"));
		// The annotation is AT plus identifier, ?. splits into QUESTION and DOT, and a backquoted
		// name containing a space is one IDENTIFIER.
		assertEquals(List.of("AT", "IDENTIFIER", "VAL", "IDENTIFIER", "QUESTION", "DOT", "IDENTIFIER", "ARROW",
				"OVERRIDE", "LATEINIT", "NULL_LITERAL", "IDENTIFIER"),
				types(ELanguage.KOTLIN, "@Inject val a?.b -> override lateinit null `a b`"));
	}

	@Test
	void dartAnnotationsAndOperators() {
		assertEquals(List.of("OVERRIDE @override", "PRAGMA @pragma", "LPAREN (", "STRING_LITERAL 'vm:x'",
				"RPAREN )", "AT @", "IDENTIFIER Deprecated", "IDENTIFIER f", "DOUBLE_ARROW =>", "LBRACK [",
				"SPREAD_OPERATOR ...?", "IDENTIFIER a", "COMMA ,", "SPREAD_OPERATOR ...", "IDENTIFIER b", "RBRACK ]",
				"DOUBLE_QUESTION ??", "COMP ~", "NOT !", "EQEQ ==", "PLUSPLUS ++", "MULT *", "LATE late",
				"FACTORY factory", "MIXIN mixin", "PART part", "OF of"),
				typesAndTexts(ELanguage.DART, "@override @pragma('vm:x') @Deprecated f => [...?a, ...b] ?? ~ ! == ++ *"
						+ " late factory mixin part of"));
	}

	@Test
	void genericClosersStaySingleGreaterThanTokens() {
		// The run >>> stays three separate GT tokens instead of a shift operator, while >= is
		// still one GTEQ token.
		assertEquals(List.of("IDENTIFIER", "LT", "IDENTIFIER", "LT", "IDENTIFIER", "GT", "GT", "GT", "GTEQ"),
				types(ELanguage.JAVA, "Map<List<X>>> >="));
	}

	@Test
	void matlabTransposeStringsAndDivision() {
		// A quote right after an identifier, a bracket or another transpose is TRANSPOSE. After (
		// it opens a string in which '' is an escaped quote. The pair .' is also a TRANSPOSE
		// token, and % starts an end-of-line comment.
		assertEquals(List.of("IDENTIFIER a", "TRANSPOSE '", "MULT *", "LBRACK [", "IDENTIFIER b", "RBRACK ]",
				"TRANSPOSE '", "TRANSPOSE '", "MATRIX_RIGHT_DIV /", "IDENTIFIER f", "LPAREN (",
				"STRING_LITERAL 'it''s'", "RPAREN )", "ELEMENT_MULT .*", "IDENTIFIER x", "TRANSPOSE .'",
				"END_OF_LINE_COMMENT % c"),
				typesAndTexts(ELanguage.MATLAB, "a' * [b]'' / f('it''s') .* x.' % c"));
		// These short words scan as identifiers, not keywords, when followed by a colon or a
		// parenthesis.
		assertEquals(List.of("IDENTIFIER", "COLON", "IDENTIFIER", "COLON", "IDENTIFIER", "COLON", "IDENTIFIER",
				"COLON", "IDENTIFIER", "LPAREN"), types(ELanguage.MATLAB, "en: du: ex: on: bind("));
		// %{ and %} alone on their lines enclose a multi-line comment, and the EOL after the
		// closing marker is kept before y.
		assertEquals(List.of("TRADITIONAL_COMMENT", "EOL", "IDENTIFIER"), types(ELanguage.MATLAB, "%{\nx\n%}\ny"));
	}

	@Test
	void abapComments_NamesAndOperators() {
		// A * in the first column starts a full-line comment, while a double quote starts an
		// end-of-line comment that may contain *. Hyphenated keywords such as CLASS-DATA are one
		// token, and names may contain - and /. Keywords match in any case (type, EQ, and,
		// UPDATE), and backquoted and |...| templates are string literals. A * between operands is
		// MULT, and <fs> splits into LT, identifier and GT.
		assertEquals(List.of("TRADITIONAL_COMMENT *\"----- x 0 0-8", "CLASS_DATA CLASS-DATA 1 12-21",
				"IDENTIFIER lv_a 1 23-26", "TYPE type 1 28-31", "IDENTIFIER /NS/CL_X 1 33-40", "DOT . 1 41-41",
				"END_OF_LINE_COMMENT \" tail * 1 43-50", "IDENTIFIER a 2 52-52", "MULT * 2 54-54",
				"IDENTIFIER b 2 56-56", "COLON : 2 57-57", "IDENTIFIER ls-comp 2 59-65", "COMMA , 2 66-66",
				"LT < 2 68-68", "IDENTIFIER fs 2 69-70", "GT > 2 71-71", "ARROW -> 2 72-73",
				"IDENTIFIER m 2 74-74", "EQGT => 2 76-77", "STRING_LITERAL 'it''s' 2 79-85",
				"STRING_LITERAL `x` 2 87-89", "STRING_LITERAL |a{ b }| 2 91-98", "EQ EQ 2 100-101",
				"AND and 2 103-105", "UPDATE UPDATE 2 107-112"),
				describeAll(ELanguage.ABAP, "*\"----- x\n  CLASS-DATA lv_a type /NS/CL_X. \" tail *\n"
						+ "a * b: ls-comp, <fs>->m => 'it''s' `x` |a{ b }| EQ and UPDATE"));
		// a dot right after digits ends the statement, also in COBOL
		assertEquals(List.of("IDENTIFIER", "EQ", "INTEGER_LITERAL", "DOT", "IF", "IDENTIFIER", "NOTEQ",
				"FLOATING_POINT_LITERAL", "DOT"), types(ELanguage.ABAP, "lv = 5.\nIF a <> 1.5."));
		assertEquals(List.of("VALUE", "INTEGER_LITERAL", "DOT"), types(ELanguage.COBOL, "VALUE 10."));
	}

	@Test
	void nullConditionalIsTwoTokensInCSharpAndJavaScript() {
		// One expected list serves both languages: ?. and ?[ each split into QUESTION plus the
		// following delimiter, while ?? is one DOUBLE_QUESTION.
		List<String> expected = List.of("IDENTIFIER", "QUESTION", "DOT", "IDENTIFIER", "QUESTION", "LBRACK",
				"INTEGER_LITERAL", "RBRACK", "DOUBLE_QUESTION", "IDENTIFIER");
		assertEquals(expected, types(ELanguage.CS, "a?.b?[0] ?? c"));
		assertEquals(expected, types(ELanguage.JAVASCRIPT, "a?.b?[0] ?? c"));
		// The interpolated $"{x}" and the verbatim @"c:\d""" are one token each; in the verbatim
		// form the backslash is literal and a doubled quote is escaped. A lone ? and : stay
		// QUESTION and COLON.
		assertEquals(List.of("OUT", "STRING", "STRING_LITERAL", "STRING_LITERAL", "QUESTION", "COLON"),
				types(ELanguage.CS, "out string $\"{x}\" @\"c:\\d\"\"\" ? :"));
	}

	@Test
	void javaScriptSlashStartsRegexOnlyWhereNoOperandEnds() {
		// After ( or return, where no operand has just ended, / opens a regex literal, and neither
		// the [/] class nor the escaped \/ ends it. After the ) the / is DIV.
		assertEquals(List.of("IDENTIFIER", "LPAREN", "REGEX_LITERAL", "COMMA", "STRING_LITERAL", "RPAREN", "DIV",
				"IDENTIFIER", "RETURN", "REGEX_LITERAL", "DOT"),
				types(ELanguage.JAVASCRIPT, "f(/'[/]\\//g, '') / b return /x/."));
	}

	/**
	 * Each literal is scanned with " x" appended and must come back whole as one STRING_LITERAL
	 * followed by IDENTIFIER x. This shows it ends at its real closing delimiter and not at an
	 * inner quote. The language name serves as the failure message.
	 */
	@Test
	void literalsWithCustomDelimitersAreOneToken() {
		// a quote inside an interpolation does not end the string
		List.of(Map.entry(ELanguage.CPP, "u8R\"x(a \" )\" b)x\""), Map.entry(ELanguage.RUST, "r#\"a \"b\"#"),
				Map.entry(ELanguage.PLSQL, "q'[it's]'"), Map.entry(ELanguage.POWERSHELL, "@'\nsay 'hi'\n'@"),
				Map.entry(ELanguage.IEC61131, "'it$'s'"), Map.entry(ELanguage.KOTLIN, "\"Name: ${user[\"name\"]} ok\""),
				Map.entry(ELanguage.SWIFT, "\"\\(dict[\"k\"]!) x\""), Map.entry(ELanguage.DART, "'${m['k']} ok'"),
				Map.entry(ELanguage.GROOVY, "\"${m[\"k\"]}\""), Map.entry(ELanguage.SWIFT, "##\"raw \"#q\" \\d\"##"),
				Map.entry(ELanguage.CS, "\"\"\"\nraw \"quoted\" text\n\"\"\""),
				Map.entry(ELanguage.PHP, "<<<EOT\nhi $x\n  EOT"), Map.entry(ELanguage.PHP, "<<<'N'\n{$x}\nN"))
				.forEach(literal -> assertEquals(List.of("STRING_LITERAL " + literal.getValue(), "IDENTIFIER x"),
						typesAndTexts(literal.getKey(), literal.getValue() + " x"), literal.getKey().name()));
		// raw Dart strings and single-quoted Groovy strings hold no interpolation
		assertEquals(List.of("STRING_LITERAL", "IDENTIFIER"), types(ELanguage.DART, "r'${' x"));
		assertEquals(List.of("STRING_LITERAL", "IDENTIFIER"), types(ELanguage.GROOVY, "'${' x"));
		// In C++ a quote between digits is a digit separator, so 1'000 is one integer literal and
		// only 'c' is a character literal.
		assertEquals(List.of("INTEGER_LITERAL", "CHARACTER_LITERAL"), types(ELanguage.CPP, "1'000 'c'"));
	}

	@Test
	void dollarNamesAreOneIdentifier() {
		// For each listed language, $ may start an identifier, so $a is one token while ++, | and
		// += stay operators.
		for (ELanguage language : List.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.JAVASCRIPT,
				ELanguage.PHP)) {
			assertEquals(List.of("$a", "++", "|", "$a", "+=", "1"), texts(language, "$a++ | $a += 1"),
					language.name());
		}
	}

	@Test
	void commentsStringsAndLineCounting() {
		assertEquals(List.of("DOCUMENTATION_COMMENT /** d */ 0 0-7", "TRADITIONAL_COMMENT /**/ 0 9-12",
				"TRADITIONAL_COMMENT /* a /* b */ c */ 0 14-30", "STRING_LITERAL r\"\\\" 0 32-35",
				"IDENTIFIER 'a 0 37-38", "CHARACTER_LITERAL 'b' 0 40-42"),
				describeAll(ELanguage.RUST, "/** d */ /**/ /* a /* b */ c */ r\"\\\" 'a 'b'"));
		assertEquals(List.of("STRING_LITERAL \"\"\"a\r\nb\"\"\" 0 0-9", "END_OF_LINE_COMMENT # c 1 11-13",
				"NULL_LITERAL None 2 15-18", "IF if 2 20-21", "ELSE else 2 23-26", "COLON : 2 28-28"),
				describeAll(ELanguage.PYTHON, "\"\"\"a\r\nb\"\"\" # c\rNone if else :"));
		// T-SQL keywords match in any case, N'a''b' with a doubled quote is one string, and
		// brackets quote a name containing a space.
		assertEquals(List.of("SELECT SeLeCt 0 0-5", "STRING_LITERAL N'a''b' 0 7-13", "IDENTIFIER [my col] 0 15-22",
				"END_OF_LINE_COMMENT -- x 0 24-27"), describeAll(ELanguage.TSQL, "SeLeCt N'a''b' [my col] -- x"));
		// Delphi has two block comment forms, (* *) and { }, and := and <> are single tokens.
		assertEquals(List.of("TRADITIONAL_COMMENT", "BEGIN", "COLON_EQ", "NOTEQ", "TRADITIONAL_COMMENT", "END"),
				types(ELanguage.DELPHI, "(* a *) begin := <> { b } end"));
		// A Go backquoted raw string may span a line break and stays one literal.
		assertEquals(List.of("STRING", "IDENTIFIER", "EQ", "STRING_LITERAL"),
				types(ELanguage.GO, "string x = `a\nb`"));
	}

	@Test
	void matlabBlockCommentMarkersStandAloneOnTheirLines() {
		// A %{ that shares its line with code or text is only an end-of-line comment, so the next
		// line is scanned as code.
		assertEquals(List.of("IDENTIFIER", "EQ", "INTEGER_LITERAL", "SEMICOLON", "END_OF_LINE_COMMENT", "EOL",
				"IDENTIFIER", "EQ", "INTEGER_LITERAL", "SEMICOLON"), types(ELanguage.MATLAB, "y = 1; %{ note\nz = 2;"));
		// Surrounding spaces still count as standing alone. The first %} shares its line with a,
		// so the comment runs on to the second %} ending at offset 12. The trailing spaces give no
		// token before the EOL at 15.
		assertEquals(List.of("TRADITIONAL_COMMENT %{\n a %}\n %} 0 1-12", "EOL \n 2 15-15", "IDENTIFIER w 3 16-16"),
				describeAll(ELanguage.MATLAB, " %{\n a %}\n %}  \nw"));
		// Without a closing %}, the rest of the input is one UNTERMINATED_COMMENT token.
		assertEquals(List.of("UNTERMINATED_COMMENT"), types(ELanguage.MATLAB, "%{\nx"));
	}

	@Test
	void cobolCommentIndicatorAfterABlankSequenceArea() {
		assertEquals(List.of("TRADITIONAL_COMMENT       * comment 0 0-14", "TRADITIONAL_COMMENT       / page 1 16-27",
				"MOVE MOVE 2 37-40", "IDENTIFIER A 2 42-42"),
				describeAll(ELanguage.COBOL, "      * comment\n      / page\n        MOVE A"));
	}

	@Test
	void powershellDashOperatorsAndVariables() {
		// Dash operators -gt and -and get the same types as > and &&, $ names are identifiers, and
		// $Count-1 splits into identifier, MINUS and literal.
		assertEquals(List.of("IF if", "LPAREN (", "IDENTIFIER $Count", "GT -gt", "INTEGER_LITERAL 3", "ANDAND -and",
				"IDENTIFIER $ok", "RPAREN )", "LBRACE {", "IDENTIFIER $left", "EQ =", "IDENTIFIER $Count", "MINUS -",
				"INTEGER_LITERAL 1", "RBRACE }"),
				typesAndTexts(ELanguage.POWERSHELL, "if ($Count -gt 3 -and $ok) { $left = $Count-1 }"));
		// -CEQ maps to EQEQ, while -like and -inotin become NAMED_OPERATOR. A hyphenated command
		// name like Get-Item stays one identifier, but the parameter -Path splits into MINUS and
		// an identifier.
		assertEquals(List.of("BOOLEAN_LITERAL $True", "EQEQ -CEQ", "NAMED_OPERATOR -like", "NAMED_OPERATOR -inotin",
				"IDENTIFIER Get-Item", "MINUS -", "IDENTIFIER Path"),
				typesAndTexts(ELanguage.POWERSHELL, "$True -CEQ -like -inotin Get-Item -Path"));
	}

	@Test
	void prefixedLiteralsOfIecAndDelphi() {
		// Each typed or based literal keeps its # prefix in one token, and the prefix picks the
		// type: REAL# gives a float, BOOL# a boolean, and STRING# a string with $' as an escaped
		// quote. T# and D# values count as integers.
		assertEquals(List.of("INTEGER_LITERAL T#500ms", "INTEGER_LITERAL 16#FF", "INTEGER_LITERAL INT#16#FF",
				"FLOATING_POINT_LITERAL REAL#1.5", "BOOLEAN_LITERAL BOOL#TRUE", "STRING_LITERAL STRING#'it$'s'",
				"INTEGER_LITERAL D#2024-01-31"),
				typesAndTexts(ELanguage.IEC61131,
						"T#500ms 16#FF INT#16#FF REAL#1.5 BOOL#TRUE STRING#'it$'s' D#2024-01-31"));
		// $FF is a hex integer, and #13#$0A splits into two character literals, one per #.
		assertEquals(List.of("IDENTIFIER c", "COLON_EQ :=", "INTEGER_LITERAL $FF", "SEMICOLON ;", "IDENTIFIER d",
				"COLON_EQ :=", "CHARACTER_LITERAL #13", "CHARACTER_LITERAL #$0A", "SEMICOLON ;"),
				typesAndTexts(ELanguage.DELPHI, "c := $FF; d := #13#$0A;"));
	}

	@Test
	void operatorsOfTheirOwnInPythonGoAndOcaml() {
		// // and //= are floor-division tokens, not comments, and the line break emits no EOL
		// token in Python.
		assertEquals(List.of("IDENTIFIER", "EQ", "IDENTIFIER", "FLOOR_DIV", "INTEGER_LITERAL", "IDENTIFIER",
				"FLOOR_DIVEQ", "INTEGER_LITERAL"), types(ELanguage.PYTHON, "a = b // 3\nc //= 2"));
		// In Go, <- is one CHANNEL_OPERATOR both after := and between operands.
		assertEquals(List.of("CASE", "IDENTIFIER", "COLON_EQ", "CHANNEL_OPERATOR", "IDENTIFIER", "COLON", "IDENTIFIER",
				"CHANNEL_OPERATOR", "IDENTIFIER"), types(ELanguage.GO, "case v := <-ch:\nout <- v"));
		// A backquoted OCaml name is one identifier that includes the backquote.
		assertEquals(List.of("LET let", "IDENTIFIER c", "EQ =", "IDENTIFIER `Red"),
				typesAndTexts(ELanguage.OCAML, "let c = `Red"));
	}

	@Test
	void phpTagsAndTheTextOutsideThem() {
		// Text outside the tags becomes INLINE_HTML, a ?> inside a string does not close the tag,
		// and <?= opens a tag directly followed by $x.
		assertEquals(List.of("INLINE_HTML <b>x</b> 0 0-7", "OPEN_TAG <?php 1 9-13", "ECHO echo 1 15-18",
				"STRING_LITERAL \"?>\" 1 20-23", "SEMICOLON ; 1 24-24", "CLOSE_TAG ?> 1 26-27",
				"INLINE_HTML <p>html</p> 2 29-39", "OPEN_TAG <?= 3 41-43", "IDENTIFIER $x 3 44-45"),
				describeAll(ELanguage.PHP, "<b>x</b>\n<?php echo \"?>\"; ?>\n<p>html</p>\n<?=$x"));
	}

	@Test
	void jsxElementsStartOnlyInExpressionPositions() {
		// After return or (, a < starts a JSX element that runs to its matching close, including
		// nested braces, arrow functions and self-closing children. Between operands, as in d < e,
		// < and > stay comparisons.
		assertEquals(List.of("RETURN return", "JSX <div className=\"app\">{n}</div>", "SEMICOLON ;", "IDENTIFIER x",
				"EQ =", "LPAREN (", "JSX <><A b={() => a > 1}/><br/></>", "RPAREN )", "IDENTIFIER c", "EQ =",
				"IDENTIFIER d", "LT <", "IDENTIFIER e", "ANDAND &&", "IDENTIFIER f", "GT >", "IDENTIFIER g"),
				typesAndTexts(ELanguage.JAVASCRIPT, "return <div className=\"app\">{n}</div>; x = ("
						+ "<><A b={() => a > 1}/><br/></>) c = d < e && f > g"));
		// without a closing tag, `<` stays a comparison
		assertEquals(List.of("RETURN", "LT", "IDENTIFIER"), types(ELanguage.JAVASCRIPT, "return <a"));
	}

	@Test
	void tokenClassesDriveTheTypePredicates() {
		// The predicates follow the token class: PLUS is an operator and LPAREN is not, DOT is a
		// delimiter, and the keyword AND is an operator.
		assertTrue(ETokenType.PLUS.isOperator());
		assertFalse(ETokenType.LPAREN.isOperator());
		assertEquals(ETokenType.ETokenClass.DELIMITER, ETokenType.DOT.getTokenClass());
		assertEquals(ETokenType.ETokenClass.OPERATOR, ETokenType.AND.getTokenClass());
	}
}
