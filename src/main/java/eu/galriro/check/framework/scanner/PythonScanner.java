/*
 * Python lexer built on plain rules: # line comments, triple quotes, r, b, f and u string
 * prefixes, both quote characters, the operators **, :=, // and //=, True, False and None
 * literals, and keywords including match and case; the base class does all the scanning.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Python.
 */
public class PythonScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain()
			.lineComments("#").tripleQuotes().stringPrefixes("rRbBfFuU", "")
			.quote('"', ETokenType.STRING_LITERAL, true, false, false)
			.quote('\'', ETokenType.STRING_LITERAL, true, false, false).ops("** POWER := COLON_EQ")
			.ops("// FLOOR_DIV //= FLOOR_DIVEQ").literals("True False", "None").kw("""
			and as assert async await break class continue def del elif else except finally for from global if
			import in is lambda nonlocal not or pass raise return try while with yield match case
			""");

	/** Constructor. */
	public PythonScanner(Reader reader, @Nullable String originId) {
		// Every instance shares the one static rule set.
		super(reader, originId, ELanguage.PYTHON, SYNTAX);
	}
}
