/*
 * Tokenizes Delphi with Pascal-like rules, `//` and `{ }` comments, literal words and a keyword
 * list. scanSpecial adds `$` hexadecimal integers and `#` character codes before the regular rules
 * apply.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Delphi.
 */
public class DelphiScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.pascalLike().lineComments("//").blockComment("{", "}")
			.literals("true false", "nil").kw("""
			and array as asm begin case class const constructor destructor dispinterface div do downto else end
			except exports file finalization finally for function goto if implementation in inherited
			initialization inline interface is label library mod not object of or out packed procedure program
			property raise record repeat resourcestring set shl shr string then threadvar to try type unit until
			uses var while with xor abstract override virtual overload private protected public published strict
			""");

	/** Constructor. */
	public DelphiScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.DELPHI, SYNTAX);
	}

	/** A hexadecimal integer `$FF` (group 1) or a character code `#13`, `#$0D`. */
	private static final Pattern HEX_OR_CHARACTER_CODE = Pattern.compile("(\\$\\p{XDigit}+)|#(?:\\d+|\\$\\p{XDigit}+)");

	/** Scans hexadecimal integers and character codes. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// This first-character test skips the regex at almost every position.
		if (charAt(pos) != '$' && charAt(pos) != '#') {
			return null;
		}
		Matcher matcher = HEX_OR_CHARACTER_CODE.matcher(input).region(pos, input.length());
		// A bare `$` or `#`, or `#` followed by something other than a digit or `$` and a hex
		// digit, does not match and is left to the normal rules.
		if (!matcher.lookingAt()) {
			return null;
		}
		// Group 1 is set only by the `$` branch: `$FF` becomes INTEGER_LITERAL, while `#13` and
		// `#$0D` match the second branch and become CHARACTER_LITERAL.
		return emit(matcher.group(1) != null ? ETokenType.INTEGER_LITERAL : ETokenType.CHARACTER_LITERAL,
				matcher.end());
	}
}
