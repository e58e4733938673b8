/*
 * Scans Visual Basic with case-insensitive plain rules: apostrophe line comments, double-quoted
 * strings, the <> operator, True, False and Nothing literals and a long keyword list. scanSpecial
 * adds the REM form of line comment, which the keyword list does not contain.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Visual Basic.
 */
public class VBScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain().ignoreCase().lineComments("'")
			.quote('"', ETokenType.STRING_LITERAL, false, true, false).ops("<> NOTEQ").literals("True False", "Nothing")
			.kw("""
			addhandler addressof alias and andalso as boolean byref byte byval call case catch cbool cbyte cchar cdate
			cdbl cdec char cint class clng cobj const continue csbyte cshort csng cstr ctype cuint culng cushort date
			decimal declare default delegate dim directcast do double each else elseif end endif enum erase error
			event exit finally for friend function get gettype global gosub goto handles if implements imports in
			inherits integer interface is isnot let lib like long loop me mod module mustinherit mustoverride
			mybase myclass namespace narrowing new next not notinheritable notoverridable object of on operator
			option optional or orelse overloads overridable overrides paramarray partial private property protected
			public raiseevent readonly redim removehandler resume return sbyte select set shadows shared short single
			static step stop string structure sub synclock then throw to try trycast typeof uinteger ulong ushort
			using variant wend when while widening with withevents writeonly xor
			""");

	/** Constructor. */
	public VBScanner(Reader reader, @Nullable String originId) {
		// All instances share the static rule set.
		super(reader, originId, ELanguage.VB, SYNTAX);
	}

	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// The match ignores case, and the following character must not be a letter or digit, so
		// "Rem x" starts a comment while "Remove" and "rem1" stay ordinary words.
		if (input.regionMatches(true, pos, "rem", 0, 3) && !Character.isLetterOrDigit(charAt(pos + 3))) {
			// The comment runs from REM to the position lineEnd gives for pos.
			return emit(ETokenType.END_OF_LINE_COMMENT, lineEnd(pos));
		}
		// Anything other than REM is left to the ordinary rules.
		return null;
	}
}
