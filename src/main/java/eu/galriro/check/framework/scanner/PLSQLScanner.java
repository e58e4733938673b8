/*
 * Scans PL/SQL with SQL-like rules and a keyword list, and adds one special token:
 * alternative-quoted strings with an optional n or N prefix, whose closing delimiter is derived
 * from the character after the opening apostrophe.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for PL/SQL.
 */
public class PLSQLScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.sqlLike().literals("true false", "null").kw("""
			all alter and any as asc begin between body by case check close commit constant create cursor declare
			default delete desc distinct drop else elsif end exception exists exit fetch for from function goto
			grant group having if in index insert intersect into is join like loop not of on open or order package
			pragma procedure raise record replace return returning rollback rowtype select set table then to trigger
			type union update values view when where while with
			""");

	/** Constructor. */
	public PLSQLScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.PLSQL, SYNTAX);
	}

	/** Scans quoted strings `q'[…]'` with a custom delimiter (a bracket or any other character). */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// quote indexes the q, one past pos when an n or N prefix comes first; for Nq'[x]' at pos
		// 0, quote is 1.
		int quote = pos + ("nN".indexOf(charAt(pos)) >= 0 ? 1 : 0);
		// Needs a q, an apostrophe and at least one more character to serve as delimiter.
		if ("qQ".indexOf(charAt(quote)) < 0 || charAt(quote + 1) != '\'' || quote + 2 >= input.length()) {
			// Returning null leaves the text to the ordinary rules.
			return null;
		}
		char open = charAt(quote + 2);
		int bracket = "[{(<".indexOf(open);
		// An opening bracket maps to its partner and any other character closes itself, so q'[x]'
		// ends at "]'" and q'!x!' at "!'"; scanning resumes at quote + 3, just past the opening
		// delimiter.
		return emitDelimitedString((bracket < 0 ? open : "]})>".charAt(bracket)) + "'", quote + 3);
	}
}
