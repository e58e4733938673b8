/*
 * Tokenizes Fortran case-insensitively with `!` line comments, `*` column-zero comments, both
 * quote styles, the `**` and `/=` operators and a keyword list. scanSpecial additionally
 * recognises dotted words such as `.and.` and `.TRUE.`.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Fortran.
 */
public class FortranScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain()
			.ignoreCase().lineComments("!").columnZeroComments("*")
			.quote('"', ETokenType.STRING_LITERAL, false, true, false)
			.quote('\'', ETokenType.STRING_LITERAL, false, true, false).ops("** POWER /= NOTEQ").kw("""
			allocatable allocate assign associate block call case character class close common complex contains
			continue cycle data deallocate default dimension do double elemental else elseif end enddo endif entry
			enum equivalence exit external file format function go goto if implicit import in inout integer intent
			interface intrinsic kind logical module namelist none nullify only open optional out parameter pause
			pointer precision print private procedure program public pure read real recursive result return save
			select sequence stop subroutine target then type use value where while write
			""");

	/** Constructor. */
	public FortranScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.FORTRAN, SYNTAX);
	}

	/** The dot operators such as `.and.`, by lower-case name. */
	private static final Map<String, ETokenType> DOT_OPERATORS = Map.of("eq", ETokenType.EQEQ, "ne",
			ETokenType.NOTEQ, "lt", ETokenType.LT, "le", ETokenType.LTEQ, "gt", ETokenType.GT, "ge", ETokenType.GTEQ,
			"and", ETokenType.AND, "or", ETokenType.OR, "not", ETokenType.NOT, "eqv", ETokenType.EQUIV);

	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// The word end is computed before the dot test; it is only used once that test passes.
		int end = wordEnd(pos + 1);
		// Requires a leading dot, a dot right after the word, and a non-empty word; `..` is
		// rejected.
		if (charAt(pos) != '.' || charAt(end) != '.' || end == pos + 1) {
			return null;
		}
		// Locale.ROOT lowercasing makes `.EQ.` and `.eq.` look up the same key, whatever the
		// default locale is.
		String name = input.substring(pos + 1, end).toLowerCase(Locale.ROOT);
		if (name.equals("true") || name.equals("false")) {
			// end is the index of the closing dot, so end + 1 includes that dot; `.true.` becomes
			// a single BOOLEAN_LITERAL.
			return emit(ETokenType.BOOLEAN_LITERAL, end + 1);
		}
		ETokenType type = DOT_OPERATORS.get(name);
		// In `a.eq.b` the name is "eq", which gives one EQEQ token over `.eq.`; an unknown name
		// such as `.foo.` returns null and is left to the normal rules.
		return type == null ? null : emit(type, end + 1);
	}
}
