package eu.galriro.check.framework.scanner;

import java.io.Reader;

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
}
