package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Matlab.
 */
public class MatlabScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain()
			.eol("...").lineComments("%")
			.quote('"', ETokenType.STRING_LITERAL, false, true, false)
			.quote('\'', ETokenType.STRING_LITERAL, false, true, false).noOps("++ -- -> => ?? += -= *= /= ^= << <<= ::")
			.ops("/ MATRIX_RIGHT_DIV \\ MATRIX_LEFT_DIV .* ELEMENT_MULT ./ ELEMENT_DIV .\\ ELEMENT_LEFT_DIV")
			.ops(".^ ELEMENT_POWER ^ POWER ~ NOT ~= NOTEQ .' TRANSPOSE").literals("true false", "").kw("""
			break case catch classdef continue else elseif end for function global if otherwise parfor persistent
			return spmd switch try while
			""");

	/** Constructor. */
	public MatlabScanner(Reader reader, @Nullable String originId) {
		// The shared syntax uses `...` as a line continuation, and quotes that do not escape but
		// double the quote character.
		super(reader, originId, ELanguage.MATLAB, SYNTAX);
	}

	/** The types after which a directly following quote is a transpose. */
	private static final Set<ETokenType> TRANSPOSABLE = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.TRANSPOSE, ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL);

	/** A line that holds only `%}`, which closes a block comment; the match ends after the `%}`. */
	private static final Pattern BLOCK_COMMENT_CLOSE = Pattern.compile("^[ \\t]*%}(?=[ \\t]*$)", Pattern.MULTILINE);

	/** Scans transposes, and block comments, whose `%{` and `%}` each stand alone on their lines. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// `%{` opens a block comment only when it stands alone on its line; otherwise it is a `%`
		// line comment.
		if (startsWith("%{", pos) && input.substring(lineStart, pos).isBlank()
				&& input.substring(pos + 2, lineEnd(pos)).isBlank()) {
			// The search starts after the opening line. The first standalone `%}` closes the
			// comment, so nested `%{` lines are not counted.
			Matcher close = BLOCK_COMMENT_CLOSE.matcher(input).region(lineEnd(pos), input.length());
			return close.find() ? emit(ETokenType.TRADITIONAL_COMMENT, close.end())
					: emit(ETokenType.UNTERMINATED_COMMENT, input.length());
		}
		// A quote directly after a name, a closing bracket, a number or a transpose is a transpose
		// (`a'`, `x''`). After a space it starts a string.
		if (charAt(pos) == '\'' && lastToken != null && lastToken.getEndOffset() == pos - 1
				&& TRANSPOSABLE.contains(lastToken.getType())) {
			return emit(ETokenType.TRANSPOSE, pos + 1);
		}
		return null;
	}
}
