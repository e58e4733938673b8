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

	/** The types after which `<` stands in an expression position, where it may open a JSX element. */
	private static final Set<ETokenType> JSX_PRECEDING = EnumSet.of(ETokenType.RETURN, ETokenType.LPAREN,
			ETokenType.EQ, ETokenType.COMMA, ETokenType.DOUBLE_ARROW, ETokenType.QUESTION, ETokenType.COLON,
			ETokenType.ANDAND, ETokenType.OROR);

	/** Constructor. */
	public JavaScriptScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.JAVASCRIPT, SYNTAX);
	}

	/**
	 * Scans a JSX element, from a `<` in an expression position to its matching closing tag or `/>`, and a regular
	 * expression literal `/…/flags` on one line.
	 */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// `<` opens JSX only after a token in JSX_PRECEDING and before a name or `>` (a fragment),
		// so `a < b` stays a comparison.
		if (charAt(pos) == '<' && lastToken != null && JSX_PRECEDING.contains(lastToken.getType())
				&& (isIdentifierStart(charAt(pos + 1)) || charAt(pos + 1) == '>')) {
			int end = jsxElementEnd(pos);
			// An unclosed element returns null, so `<` is scanned as an operator.
			return end < 0 ? null : emit(ETokenType.JSX, end);
		}
		if (charAt(pos) != '/' || charAt(pos + 1) == '/' || charAt(pos + 1) == '*' || (lastToken != null
				&& (lastToken.getType().isLiteral() || DIVIDEND_ENDS.contains(lastToken.getType())))) {
			return null;
		}
		// Inside a character class `/` does not end the literal, as in /[/]/.
		boolean inClass = false;
		for (int i = pos + 1; i < input.length() && input.charAt(i) != '\n' && input.charAt(i) != '\r'; i++) {
			char c = input.charAt(i);
			if (c == '\\') {
				// Skips the escaped character, so `\/` does not end the literal.
				i++;
			} else if (c == '[' || c == ']') {
				inClass = c == '[';
			} else if (c == '/' && !inClass) {
				// The word end after the closing slash takes the flags, as in /a/gi.
				return emit(ETokenType.REGEX_LITERAL, wordEnd(i + 1));
			}
		}
		// With no closing slash before the line end, `/` falls back to the common rules.
		return null;
	}

	/** Returns the end of the JSX element whose `<` is at the offset, or -1 if it is not closed. */
	private int jsxElementEnd(int offset) {
		// Depth counts open tags. Self-closing tags leave it unchanged, so `<br/>` alone ends at
		// once, and the element ends when depth returns to 0.
		int depth = 0;
		while (offset < input.length()) {
			char c = input.charAt(offset);
			if (c == '{') {
				// Skips embedded expressions, so `<` or `>` inside braces are not taken as tags.
				offset = bracesEnd(offset);
			} else if (c == '<') {
				int end = tagEnd(offset + 1);
				if (end < 0) {
					return -1;
				}
				if (charAt(offset + 1) == '/') {
					depth--;
				} else if (input.charAt(end - 2) != '/') {
					depth++;
				}
				offset = end;
				if (depth == 0) {
					return offset;
				}
			} else {
				offset++;
			}
		}
		return -1;
	}

	/** Returns the offset after the `>` that ends the tag whose name starts at the offset, or -1. */
	private int tagEnd(int offset) {
		while (offset < input.length()) {
			char c = input.charAt(offset);
			if (c == '>') {
				return offset + 1;
			}
			// Braces and quoted attribute values may hold `>` without ending the tag.
			if (c == '{') {
				offset = bracesEnd(offset);
			} else if (c == '"' || c == '\'') {
				int close = input.indexOf(c, offset + 1);
				// An unclosed quote makes the whole element unclosed.
				if (close < 0) {
					return -1;
				}
				offset = close + 1;
			} else {
				offset++;
			}
		}
		return -1;
	}

	/** Returns the offset after the `}` that matches the `{` at the offset, or the input end. */
	private int bracesEnd(int offset) {
		int depth = 0;
		for (; offset < input.length(); offset++) {
			if (input.charAt(offset) == '{') {
				depth++;
			} else if (input.charAt(offset) == '}' && --depth == 0) {
				return offset + 1;
			}
		}
		// Unbalanced braces return the input end, which also ends the callers' loops.
		return offset;
	}
}
