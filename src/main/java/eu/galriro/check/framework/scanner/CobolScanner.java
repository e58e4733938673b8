/*
 * Tokenizes COBOL. The shared SYNTAX supplies the keyword list, hyphenated identifiers, `*>` line
 * comments, both quote styles as string literals and the `**` operator. scanSpecial adds
 * fixed-format handling at the start of each line: if the first six characters are digits or
 * blanks, a `*` or `/` in column 7 makes the whole line one comment token; otherwise the
 * sequence-number area is skipped.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for COBOL.
 */
public class CobolScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain()
			.ignoreCase().statementDots().identifierCharacters("", "-").lineComments("*>")
			.quote('"', ETokenType.STRING_LITERAL, false, true, false)
			.quote('\'', ETokenType.STRING_LITERAL, false, true, false).ops("** POWER").kw("""
			accept add after all alphabetic alphanumeric also alter and are area ascending assign author before
			binary blank block by call cancel character close compute configuration continue copy corresponding
			count data date day delete delimited delimiter depending descending display divide division down else
			end end-call end-evaluate end-if end-perform end-read environment equal evaluate exit external false
			file filler first for from function giving go goback greater group high-values identification if in
			index input input-output inspect into is just key label leading less linkage low-values memory merge
			move multiply next not numeric occurs of off on open or organization output packed-decimal perform pic
			picture pointer procedure program program-id read record redefines relative remainder replacing rewrite
			rounded run section select sentence separate sequence set sign size sort source space spaces start stop
			string subtract tallying than then through thru times to true until up usage using value values varying
			when with working-storage write zero zeros zeroes
			""");

	/** Constructor. */
	public CobolScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.COBOL, SYNTAX);
	}

	/** Handles the fixed format: a sequence number area (columns 1-6) and a comment indicator in column 7. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// Acts only while pos is within columns 1 to 7, and only on lines with a seventh character
		// to read; e.g. "000100*x" qualifies, but "  12" is too short.
		if (pos - lineStart <= 6 && lineEnd(lineStart) - lineStart > 6
				&& input.substring(lineStart, lineStart + 6).matches("[0-9 ]{6}")) {
			char indicator = charAt(lineStart + 6);
			if (indicator == '*' || indicator == '/') {
				// Rewinds to the line start so that the comment token also covers the
				// sequence-number area.
				pos = lineStart;
				return emit(ETokenType.TRADITIONAL_COMMENT, lineEnd(pos));
			}
			// Skips columns 1 to 6 and still returns null, so the normal rules resume at column 7.
			pos = lineStart + 6;
		}
		return null;
	}
}
