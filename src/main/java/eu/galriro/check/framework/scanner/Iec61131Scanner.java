package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for IEC 61131-3 structured text.
 */
public class Iec61131Scanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.pascalLike().lineComments("//").escape('$')
			.quote('\'', ETokenType.STRING_LITERAL, true, false, false)
			.quote('"', ETokenType.STRING_LITERAL, true, false, false).literals("true false", "").kw("""
			program end_program function end_function function_block end_function_block var var_input var_output
			var_in_out var_global var_external var_temp end_var constant retain if then elsif else end_if case of
			end_case for to by do end_for while end_while repeat until end_repeat exit return and or xor not mod
			bool byte dword lword sint int dint lint usint uint udint ulint real lreal time date string wstring
			array struct end_struct type end_type
			""");

	/** Constructor. */
	public Iec61131Scanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.IEC61131, SYNTAX);
	}

	/**
	 * A typed (`INT#5`, `T#500ms`, `STRING#'a'`) or based (`16#FF`) literal; group 1 is the value of a typed literal
	 * without a base.
	 */
	private static final Pattern PREFIXED_LITERAL = Pattern.compile(
			"\\w+#(?:\\d+#\\w+|('(?:\\$.|[^'$])*'|\"(?:\\$.|[^\"$])*\"|[+-]?(?:[\\w.:]|-(?=\\d))+))");

	/** A floating-point value. */
	private static final Pattern FLOATING_POINT_VALUE = Pattern.compile(
			"[+-]?\\d[\\d_]*\\.\\d[\\d_]*(?:[eE][+-]?\\d+)?");

	/**
	 * Scans typed and based literals. A typed literal has the literal type of its value; time and date literals are
	 * integer literals.
	 */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// The pattern needs a type or base before `#`, so a bare `#` or a plain word returns null.
		Matcher matcher = PREFIXED_LITERAL.matcher(input).region(pos, input.length());
		if (!matcher.lookingAt()) {
			return null;
		}
		// Group 1 is null for based literals like `16#FF`, which stay integer literals.
		String value = matcher.group(1) == null ? "" : matcher.group(1);
		ETokenType type = ETokenType.INTEGER_LITERAL;
		// A quoted value, as in `STRING#'a'`, makes a string literal.
		if (value.startsWith("'") || value.startsWith("\"")) {
			type = ETokenType.STRING_LITERAL;
		} else if (FLOATING_POINT_VALUE.matcher(value).matches()) {
			type = ETokenType.FLOATING_POINT_LITERAL;
		} else if (SYNTAX.lookupWord(value) == ETokenType.BOOLEAN_LITERAL) {
			type = ETokenType.BOOLEAN_LITERAL;
		}
		return emit(type, matcher.end());
	}
}
