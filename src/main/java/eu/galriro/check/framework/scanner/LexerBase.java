package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;

/**
 * A hand-written lexer driven by a {@link LexicalSyntax}. It reads the whole input on the first call (lines end at
 * `\n`, `\r\n` or `\r`; a byte order mark counts as white space), yields error tokens for malformed input and an
 * EOF token at the end. Subclasses create the
 * tokens and may handle language oddities in {@link #scanSpecial()}.
 */
public abstract class LexerBase<T extends Token> implements ILenientScanner {

	/** The names after `#` that start a C preprocessor directive. */
	private static final Set<String> C_DIRECTIVES = Set.of("define", "undef", "include", "include_next", "import",
			"if", "ifdef", "ifndef", "elif", "elifdef", "elifndef", "else", "endif", "error", "warning", "pragma",
			"line", "region", "endregion", "nullable", "using", "ident", "sccs", "assert", "unassert");

	/** The reader of the input. */
	private final Reader reader;

	/** The lexical rules; created by {@link #createSyntax()} if not given. */
	private @Nullable LexicalSyntax syntax;

	/** The whole input, read on the first call. */
	protected String input;

	/** The current offset. */
	protected int pos;

	/** The current 0-based line. */
	protected int line;

	/** The offset of the current line's start. */
	protected int lineStart;

	/** The line of the token being scanned. */
	private int tokenLine;

	/** Whether the next line break yields no EOL (after a continuation marker). */
	private boolean continued;

	/** The last token returned, or null. */
	protected @Nullable T lastToken;

	/** Constructor; a null syntax is created by {@link #createSyntax()} on the first call. */
	protected LexerBase(Reader reader, @Nullable LexicalSyntax syntax) {
		this.reader = reader;
		this.syntax = syntax;
	}

	/** Creates the token of the language. */
	protected abstract T token(ETokenType type, long offset, int lineNumber, String text);

	/** Creates the syntax if none was passed to the constructor. */
	/* package */ LexicalSyntax createSyntax() {
		// Reached only when the constructor got a null syntax and the subclass does not override
		// this method.
		throw new IllegalStateException("No syntax given");
	}

	/**
	 * Scans a language-specific token at {@link #pos} (never white space), or returns null to apply the syntax
	 * rules (or to go on scanning from {@link #pos} if it was moved). Use {@link #emit(ETokenType, int)} to create
	 * the token.
	 */
	protected @Nullable T scanSpecial() {
		// By default nothing is special, so every token follows the syntax rules.
		return null;
	}

	@Override
	public T getNextToken() throws IOException {
		// The input is read and the syntax created only once, on the first call; later calls go on
		// from pos.
		if (input == null) {
			input = IOUtils.toString(reader);
			if (syntax == null) {
				syntax = createSyntax();
			}
		}
		lastToken = scan();
		return lastToken;
	}

	/** Scans the next token. */
	private T scan() {
		while (pos < input.length()) {
			char c = input.charAt(pos);
			tokenLine = line;
			if (c == '\n' || c == '\r') {
				int start = pos;
				// `\r\n` counts as one line break, so it yields a single EOL token whose text
				// holds both characters.
				moveTo(pos + (c == '\r' && startsWith("\r\n", pos) ? 2 : 1));
				// After a continuation marker, the next line break yields no EOL. The flag is
				// cleared at that break either way.
				if (syntax.eol && !continued) {
					return token(ETokenType.EOL, start, tokenLine, input.substring(start, pos));
				}
				continued = false;
			} else if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF') {
				pos++;
			} else if (syntax.continuation != null && startsWith(syntax.continuation, pos)) {
				// The rest of the line after the marker is skipped, up to the line break.
				pos = lineEnd(pos);
				continued = true;
			} else {
				int before = pos;
				T special = scanSpecial();
				if (special != null) {
					return special;
				}
				// If scanSpecial moved pos without returning a token, scanning goes on from the
				// new position. Only an untouched pos falls back to the syntax rules.
				if (pos == before) {
					return scanToken(c);
				}
			}
		}
		// Every call after the input end returns another EOF token, with empty text at offset
		// input.length().
		return token(ETokenType.EOF, input.length(), line, "");
	}

	/** Scans the token starting with the given character by the syntax rules. */
	private T scanToken(char c) {
		// Column-zero comments count only with no leading white space, since pos must equal the
		// line start.
		if (pos == lineStart && syntax.columnZeroComments.indexOf(c) >= 0) {
			return emit(ETokenType.TRADITIONAL_COMMENT, lineEnd(pos));
		}
		if (c == '#' && syntax.cPreprocessor && isCDirectiveStart()) {
			return emit(ETokenType.PREPROCESSOR_DIRECTIVE, directiveEnd());
		}
		if (c == '#' && syntax.hashWords.contains(input.substring(pos + 1, wordEnd(pos + 1)))) {
			return emit(ETokenType.PREPROCESSOR_DIRECTIVE, wordEnd(pos + 1));
		}
		if (c == '@') {
			ETokenType type = syntax.atWords.get(input.substring(pos + 1, wordEnd(pos + 1)));
			if (type != null) {
				return emit(type, wordEnd(pos + 1));
			}
			if (syntax.atStrings && startsWith("@\"", pos)) {
				return scanString(pos + 1, "");
			}
		}
		T comment = scanComment();
		if (comment != null) {
			return comment;
		}
		// `'abc` is one identifier, but `'a'` stays a character literal because a quote follows
		// the single character.
		if (c == '\'' && syntax.tickIdentifiers && isIdentifierStart(charAt(pos + 1)) && charAt(pos + 2) != '\'') {
			return emit(ETokenType.IDENTIFIER, wordEnd(pos + 1));
		}
		int prefixEnd = pos;
		// At most three prefix characters are taken. If no quote follows them, they are scanned
		// again below as an identifier or operator.
		while (prefixEnd < input.length() && prefixEnd - pos < 3
				&& syntax.stringPrefixes.indexOf(input.charAt(prefixEnd)) >= 0) {
			prefixEnd++;
		}
		if (prefixEnd < input.length() && syntax.quotes.containsKey(input.charAt(prefixEnd))) {
			return scanString(prefixEnd, input.substring(pos, prefixEnd));
		}
		// A leading dot before a digit starts a number, so `.5` is one floating-point literal.
		if (Character.isDigit(c) || (c == '.' && Character.isDigit(charAt(pos + 1)))) {
			return scanNumber();
		}
		if (isIdentifierStart(c)) {
			int end = identifierEnd(pos + 1);
			ETokenType type = syntax.lookupWord(input.substring(pos, end));
			return emit(type == null ? ETokenType.IDENTIFIER : type, end);
		}
		// Longest match first: `<<=` wins over `<<` and `<`.
		for (int length = Math.min(syntax.maxOperatorLength, input.length() - pos); length > 0; length--) {
			ETokenType type = syntax.operators.get(input.substring(pos, pos + length));
			if (type != null) {
				return emit(type, pos + length);
			}
		}
		// An unknown character is taken as a whole code point, so a surrogate pair stays one
		// token.
		return emit(ETokenType.ILLEGAL_CHARACTER, pos + Character.charCount(input.codePointAt(pos)));
	}

	/** Scans a comment at {@link #pos}, or returns null. */
	private @Nullable T scanComment() {
		for (String[] block : syntax.blockComments) {
			if (startsWith(block[0], pos)) {
				int depth = 0;
				for (int i = pos; i < input.length(); i++) {
					if (startsWith(block[1], i) && i >= pos + block[0].length()) {
						i += block[1].length() - 1;
						// Without nesting, the first closing text ends the comment even if more
						// opening texts came before it.
						if (--depth == 0 || !syntax.nestedComments) {
							boolean doc = syntax.docComments && startsWith("/**", pos) && i - pos > 3;
							return emit(doc ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT, i + 1);
						}
					} else if (startsWith(block[0], i) && (depth == 0 || syntax.nestedComments)) {
						i += block[0].length() - 1;
						depth++;
					}
				}
				// An unclosed block comment runs to the input end.
				return emit(ETokenType.UNTERMINATED_COMMENT, input.length());
			}
		}
		for (String prefix : syntax.lineComments) {
			if (startsWith(prefix, pos)) {
				return emit(ETokenType.END_OF_LINE_COMMENT, lineEnd(pos));
			}
		}
		return null;
	}

	/** Scans a string literal whose quote is at the given offset, after the given prefix. */
	private T scanString(int quoteOffset, String prefix) {
		boolean raw = prefix.chars().anyMatch(character -> syntax.rawPrefixes.indexOf(character) >= 0);
		ETokenType type = syntax.quotes.get(input.charAt(quoteOffset)).type();
		int end = stringEnd(quoteOffset, raw);
		// stringEnd is never 0 here: the quote is not a line break, so even an unterminated end
		// lies past it.
		if (end > 0) {
			return emit(type, end);
		}
		return emit(type == ETokenType.CHARACTER_LITERAL ? ETokenType.UNTERMINATED_CHARACTER_LITERAL
				: ETokenType.UNTERMINATED_STRING_LITERAL, -end);
	}

	/**
	 * Returns the end of the string literal whose quote is at the given offset, or the negated end of an unterminated
	 * one. Interpolated expressions are skipped up to their matching bracket, so their quotes do not end the string.
	 */
	private int stringEnd(int quoteOffset, boolean raw) {
		char quote = input.charAt(quoteOffset);
		LexicalSyntax.Quote rule = syntax.quotes.get(quote);
		String triple = String.valueOf(quote).repeat(3);
		// A triple quote applies only when three quote characters open the literal; `""` is still
		// an empty one-quote string.
		String close = syntax.tripleQuotes && startsWith(triple, quoteOffset) ? triple : String.valueOf(quote);
		boolean multiline = rule.multiline() || close.length() == 3 || raw;
		boolean interpolates = !raw && syntax.interpolatingQuotes.indexOf(quote) >= 0;
		int i = quoteOffset + close.length();
		while (i < input.length()) {
			char c = input.charAt(i);
			if (interpolates && startsWith(syntax.interpolation, i)) {
				i = interpolationEnd(i + syntax.interpolation.length());
			} else if (c == syntax.escape && rule.escapes() && !raw) {
				// The escape skips the next character, so `\"` does not close the string.
				i += 2;
			} else if (startsWith(close, i)) {
				// A doubled quote stays inside the literal, as in `'it''s'`; this never applies to
				// triple quotes.
				if ((rule.doubledQuotes() || raw) && close.length() == 1 && charAt(i + 1) == quote) {
					i += 2;
				} else {
					return i + close.length();
				}
			} else if ((c == '\n' || c == '\r') && !multiline) {
				// A line break ends an unterminated single-line string.
				break;
			} else {
				i++;
			}
		}
		// The unterminated end is negated: the input end for multi-line literals, otherwise the
		// end of the opening line.
		return -Math.min(i, multiline ? input.length() : lineEnd(quoteOffset));
	}

	/** Returns the offset after the bracket that closes the interpolation whose body starts at the offset. */
	private int interpolationEnd(int offset) {
		char open = syntax.interpolation.charAt(syntax.interpolation.length() - 1);
		// `(` closes with `)`; every other opening bracket closes with `}`.
		char close = open == '(' ? ')' : '}';
		for (int depth = 1; offset < input.length(); offset++) {
			char c = input.charAt(offset);
			if (syntax.quotes.containsKey(c)) {
				// A quoted string inside the interpolation is skipped whole, even an unterminated
				// one; the minus one offsets the loop increment.
				offset = Math.abs(stringEnd(offset, false)) - 1;
			} else if (c == open) {
				depth++;
			} else if (c == close && --depth == 0) {
				return offset + 1;
			}
		}
		// An unclosed interpolation runs to the input end.
		return offset;
	}

	/** Scans a number literal. */
	private T scanNumber() {
		int i = pos;
		boolean floating = false;
		// `0x1F`, `0b101` and `0o17` take all letters and digits after the prefix. A bare `0x`
		// falls through to decimal digits.
		if (input.charAt(i) == '0' && "xXbBoO".indexOf(charAt(i + 1)) >= 0 && isLetterOrDigit(charAt(i + 2))) {
			i = identifierEnd(i + 2);
		} else {
			i = digitsEnd(i);
			if (charAt(i) == '.' && Character.isDigit(charAt(i + 1))) {
				floating = true;
				i = digitsEnd(i + 1);
			} else if (!syntax.statementDots && charAt(i) == '.' && charAt(i + 1) != '.'
					&& !isIdentifierStart(charAt(i + 1))
					&& !syntax.operators.containsKey(input.substring(i, Math.min(i + 2, input.length())))) {
				floating = true;
				i++;
			}
			if ((charAt(i) == 'e' || charAt(i) == 'E') && (Character.isDigit(charAt(i + 1))
					|| ((charAt(i + 1) == '+' || charAt(i + 1) == '-') && Character.isDigit(charAt(i + 2))))) {
				floating = true;
				// Skipping two characters is safe with or without a sign, since the character
				// after the `e` is then a sign or a digit.
				i = digitsEnd(i + 2);
			}
			int suffixStart = i;
			i = identifierEnd(i);
			// A lone `f`, `F`, `d` or `D` suffix makes `1f` a float; other suffixes such as `1L`
			// keep the literal an integer.
			floating |= input.substring(suffixStart, i).matches("[fFdD]");
		}
		return emit(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, i);
	}

	/**
	 * Creates a string literal from {@link #pos} to the end of the first `close` at or after `from`, or an
	 * unterminated one to the input end. For literals with custom delimiters (raw strings, here-strings).
	 */
	protected T emitDelimitedString(String close, int from) {
		int end = input.indexOf(close, from);
		return end < 0 ? emit(ETokenType.UNTERMINATED_STRING_LITERAL, input.length())
				: emit(ETokenType.STRING_LITERAL, end + close.length());
	}

	/** Returns whether `#` at {@link #pos} starts a C directive: first on its line, before a name or line end. */
	private boolean isCDirectiveStart() {
		// Only white space may precede `#` on its line.
		if (!input.substring(lineStart, pos).isBlank()) {
			return false;
		}
		int nameStart = pos + 1;
		while (charAt(nameStart) == ' ' || charAt(nameStart) == '\t') {
			nameStart++;
		}
		char next = charAt(nameStart);
		// A lone `#` at the end of a line or of the input, and line markers such as `# 12`, also
		// count as directives.
		return next == 0 || next == '\n' || next == '\r' || Character.isDigit(next)
				|| C_DIRECTIVES.contains(input.substring(nameStart, wordEnd(nameStart)));
	}

	/** Returns the end of the directive at {@link #pos}, following `\`-newline continuations. */
	private int directiveEnd() {
		int end = lineEnd(pos);
		// A line whose last non-blank character is a backslash continues on the next line; `\r\n`
		// is stepped over as one break.
		while (end < input.length() && input.substring(pos, end).stripTrailing().endsWith("\\")) {
			end = lineEnd(end + (startsWith("\r\n", end) ? 2 : 1));
		}
		return end;
	}

	/** Creates a token of the given type from {@link #pos} to the given end and moves there. */
	protected T emit(ETokenType type, int end) {
		int start = pos;
		moveTo(end);
		// Tokens spanning lines report the line where they start, because tokenLine is set before
		// scanning.
		return token(type, start, tokenLine, input.substring(start, end));
	}

	/** Moves to the given offset, counting lines. */
	private void moveTo(int end) {
		for (; pos < end; pos++) {
			char c = input.charAt(pos);
			// In `\r\n` only the `\n` counts, so the pair adds one line.
			if (c == '\n' || (c == '\r' && charAt(pos + 1) != '\n')) {
				line++;
				lineStart = pos + 1;
			}
		}
	}

	/** Returns the character at the given offset, or 0 beyond the input. */
	protected char charAt(int offset) {
		return offset < input.length() ? input.charAt(offset) : 0;
	}

	/** Returns whether the input contains the text at the offset. */
	protected boolean startsWith(String text, int offset) {
		return input.startsWith(text, offset);
	}

	/** Returns the offset of the line break (or input end) at or after the offset. */
	protected int lineEnd(int offset) {
		while (offset < input.length() && input.charAt(offset) != '\n' && input.charAt(offset) != '\r') {
			offset++;
		}
		return offset;
	}

	/** Returns the end of the letters, digits and underscores from the offset. */
	protected int wordEnd(int offset) {
		while (isLetterOrDigit(charAt(offset))) {
			offset++;
		}
		return offset;
	}

	private int digitsEnd(int offset) {
		while (Character.isDigit(charAt(offset))
				|| (charAt(offset) == syntax.digitSeparator && Character.isDigit(charAt(offset + 1)))) {
			offset++;
		}
		return offset;
	}

	/** Returns the end of the identifier characters from the offset. */
	protected int identifierEnd(int offset) {
		while (true) {
			char c = charAt(offset);
			// `-` belongs to an identifier only before a letter or digit, so `a-b` is one
			// identifier but `a- b` is not.
			if (isLetterOrDigit(c) || (c != '-' && c != 0 && syntax.identifierPart.indexOf(c) >= 0)
					|| (c == '-' && syntax.identifierPart.indexOf(c) >= 0 && isLetterOrDigit(charAt(offset + 1)))) {
				offset++;
			} else {
				return offset;
			}
		}
	}

	/** Returns whether the character starts an identifier. */
	protected boolean isIdentifierStart(char c) {
		return Character.isLetter(c) || c == '_' || (c != 0 && syntax.identifierStart.indexOf(c) >= 0);
	}

	private static boolean isLetterOrDigit(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
