/*
 * Tokenizes HANA SQLScript with the SQL-like base rules, true/false and null literals and its
 * keyword list. Tokens carry the SQLSCRIPT language constant.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for SAP HANA SQLScript.
 */
public class HanaSQLScriptScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.sqlLike().literals("true false", "null").kw("""
			and as begin by call case create declare default delete do else elseif end exit for from function if in
			insert into is join language loop not or procedure reads return returns select sequential security set
			sql table then update using values where while
			""");

	/** Constructor. */
	public HanaSQLScriptScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.SQLSCRIPT, SYNTAX);
	}
}
