/*
 * Configures a case-insensitive C-like lexer for OScript, adding true, false and undefined as
 * literals and a keyword list; the base scanner does all the scanning with these rules, and the
 * class adds no scanning code.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for OScript.
 */
public class OScriptScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ignoreCase().literals("true false", "undefined").kw("""
			and break breakif by case continue continueif default do downto else elseif end for function goto if in
			interface not or override package private public repeat return super switch then this to until while
			xor boolean dynamic integer list object real string void
			""");

	/** Constructor. */
	public OScriptScanner(Reader reader, @Nullable String originId) {
		// The rule set is static and final, so every instance scans with the same keywords and
		// literals.
		super(reader, originId, ELanguage.OSCRIPT, SYNTAX);
	}
}
