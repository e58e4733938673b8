/*
 * Scans OCaml source by passing a fixed LexicalSyntax to its base class: nested (* *) comments
 * with no line comments, multi-line strings with escapes, 'name identifiers unless a quote follows
 * the next character, and backquote as an identifier start.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for OCaml.
 */
public class OCamlScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain()
			.nestedComments().blockComment("(*", "*)").tickIdentifiers().identifierCharacters("`", "")
			.quote('"', ETokenType.STRING_LITERAL, true, false, true)
			.quote('\'', ETokenType.CHARACTER_LITERAL, true, false, false).ops(":= COLON_EQ <> NOTEQ")
			.literals("true false", "").kw("""
			and as assert begin class constraint do done downto else end exception external for fun function functor
			if in include inherit initializer lazy let match method module mutable new nonrec object of open or
			private rec sig struct then to try type val virtual when while with
			""");

	/** Constructor. */
	public OCamlScanner(Reader reader, @Nullable String originId) {
		// SYNTAX is one static instance shared by every OCamlScanner, so any change to it would
		// affect all of them.
		super(reader, originId, ELanguage.OCAML, SYNTAX);
	}
}
