package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for JavaScript.
 */
public class JavaScriptScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ops("=== EQEQEQ !== NOTEQEQ").literals("true false", "null")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, false)
			.quote('`', ETokenType.STRING_LITERAL, true, false, true).kw("""
			async await break case catch class const continue debugger default delete do else export extends
			finally for function if import in instanceof let new of return static super switch this throw try
			typeof var void while with yield
			""");

	/** The types after which `/` divides; after other tokens (or none) it starts a regular expression. */
	private static final Set<ETokenType> DIVIDEND_ENDS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.THIS, ETokenType.SUPER, ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS);

	/** Constructor. */
	public JavaScriptScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.JAVASCRIPT, SYNTAX);
	}

	/** Scans a regular expression literal `/…/flags` on one line. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		if (charAt(pos) != '/' || charAt(pos + 1) == '/' || charAt(pos + 1) == '*' || (lastToken != null
				&& (lastToken.getType().isLiteral() || DIVIDEND_ENDS.contains(lastToken.getType())))) {
			return null;
		}
		boolean inClass = false;
		for (int i = pos + 1; i < input.length() && input.charAt(i) != '\n' && input.charAt(i) != '\r'; i++) {
			char c = input.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '[' || c == ']') {
				inClass = c == '[';
			} else if (c == '/' && !inClass) {
				return emit(ETokenType.REGEX_LITERAL, wordEnd(i + 1));
			}
		}
		return null;
	}
}
