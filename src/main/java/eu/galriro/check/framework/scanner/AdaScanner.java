/*
 * Tokenizes Ada source with a case-insensitive syntax: -- line comments, double-quoted strings,
 * operators such as :=, /= and a single quote as TICK, literals and reserved words. Its hook turns
 * quoted single characters into character literals.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Ada.
 */
public class AdaScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain().ignoreCase().lineComments("--")
			.quote('"', ETokenType.STRING_LITERAL, false, true, false)
			.ops(":= COLON_EQ /= NOTEQ ** POWER <> NOTEQ ' TICK").literals("true false", "null").kw("""
			abort abs abstract accept access aliased all and array begin body case constant declare delay delta
			digits do else elsif end entry exception exit for function generic goto if in interface is limited loop
			mod new not of or others out overriding package pragma private procedure protected raise range record
			rem renames requeue return reverse select separate some subtype synchronized tagged task terminate then
			type until use when while with xor
			""");

	/** Constructor. */
	public AdaScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.ADA, SYNTAX);
	}

	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// Only exactly one character between ticks qualifies: for 'x' the ticks are at pos and pos
		// + 2, so the token ends at pos + 3. In X'Length the character two after the tick is e, so
		// it stays a TICK.
		if (charAt(pos) == '\'' && charAt(pos + 2) == '\'') {
			return emit(ETokenType.CHARACTER_LITERAL, pos + 3);
		}
		return null;
	}
}
