/*
 * Xtend lexer on C-like rules that adds triple quotes, an @ operator, single-quoted strings, true,
 * false and null literals and a keyword list; the base class does all the scanning.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Xtend.
 */
public class XtendScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.tripleQuotes().ops("@ AT_OPERATOR").literals("true false", "null")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, true).kw("""
			abstract annotation as case catch class create def default dispatch do else enum extends extension final
			finally for if implements import instanceof interface new override package private protected public
			return static super switch synchronized this throw try typeof val var while
			""");

	/** Constructor. */
	public XtendScanner(Reader reader, @Nullable String originId) {
		// Every instance shares the one static rule set.
		super(reader, originId, ELanguage.XTEND, SYNTAX);
	}
}
