/*
 * Tokenizes Groovy with C-like rules plus triple quotes, `${` interpolation, an `@` operator
 * token, true/false/null literals, single-quoted strings and a keyword list that includes def and
 * trait.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Groovy.
 */
public class GroovyScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.tripleQuotes().interpolation("${", "\"").ops("@ AT_OPERATOR").literals("true false", "null")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, false).kw("""
			abstract as assert boolean break byte case catch char class const continue def default do double else
			enum extends final finally float for goto if implements import in instanceof int interface long native
			new package private protected public return short static strictfp super switch synchronized this
			throw throws trait transient try var void volatile while
			""");

	/** Constructor. */
	public GroovyScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.GROOVY, SYNTAX);
	}
}
