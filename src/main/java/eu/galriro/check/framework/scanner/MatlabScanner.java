package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Matlab.
 */
public class MatlabScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain()
			.eol("...").blockComment("%{", "%}").lineComments("%")
			.quote('"', ETokenType.STRING_LITERAL, false, true, false)
			.quote('\'', ETokenType.STRING_LITERAL, false, true, false).noOps("++ -- -> => ?? += -= *= /= ^= << <<= ::")
			.ops("/ MATRIX_RIGHT_DIV \\ MATRIX_LEFT_DIV .* ELEMENT_MULT ./ ELEMENT_DIV .\\ ELEMENT_LEFT_DIV")
			.ops(".^ ELEMENT_POWER ^ POWER ~ NOT ~= NOTEQ .' TRANSPOSE").literals("true false", "").kw("""
			break case catch classdef continue else elseif end for function global if otherwise parfor persistent
			return spmd switch try while
			""");

	/** Constructor. */
	public MatlabScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.MATLAB, SYNTAX);
	}

	/** The types after which a directly following quote is a transpose. */
	private static final Set<ETokenType> TRANSPOSABLE = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.TRANSPOSE, ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL);

	@Override
	protected @Nullable LanguageToken scanSpecial() {
		if (charAt(pos) == '\'' && lastToken != null && lastToken.getEndOffset() == pos - 1
				&& TRANSPOSABLE.contains(lastToken.getType())) {
			return emit(ETokenType.TRANSPOSE, pos + 1);
		}
		return null;
	}
}
