/*
 * Tokenizes Gosu with C-like rules plus an `@` operator token, true/false and null literals,
 * single-quoted strings and the Gosu keyword list.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Gosu.
 */
public class GosuScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ops("@ AT_OPERATOR").literals("true false", "null")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, false).kw("""
			abstract and as assert block break case catch class classpath construct continue default delegate do
			else enhancement enum eval except execution extends final finally find for foreach function get hide
			if implements in index interface internal iterator length new not or outer override package private
			property protected public readonly represents return set static statictypeof super switch this throw
			transient try typeas typeis typeof unless uses var void while
			""");

	/** Constructor. */
	public GosuScanner(Reader reader, @Nullable String originId) {
		// Only binds GOSU and SYNTAX to the base; with no scanSpecial override here, SYNTAX alone
		// defines the tokens.
		super(reader, originId, ELanguage.GOSU, SYNTAX);
	}
}
