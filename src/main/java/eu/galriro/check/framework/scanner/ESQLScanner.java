/*
 * Tokenizes ESQL with the SQL-like base rules, true/false and null literal words, and the ESQL
 * keyword list. There is no scanSpecial override, so every token follows SYNTAX.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for ESQL.
 */
public class ESQLScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.sqlLike().literals("true false", "null").kw("""
			and as attach begin broker call case cast create declare default delete detach do else elseif end eval
			external for from function handler if in inout insert into iterate leave loop module move not or out
			passthru procedure propagate repeat resignal return returns row set shared signal then throw update until
			values where while
			""");

	/** Constructor. */
	public ESQLScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.ESQL, SYNTAX);
	}
}
