package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The lexical rules of one language, read by {@link LexerBase}: reserved words, literal words, operators, comments,
 * quotes, identifier characters, end-of-line tokens and the preprocessor mode. Built once per language with the
 * fluent methods below.
 */
/* package */ final class LexicalSyntax {

	/** The operators shared by the C-like languages (text and type, alternating). */
	private static final String C_OPERATORS = """
			( LPAREN ) RPAREN { LBRACE } RBRACE [ LBRACK ] RBRACK , COMMA ; SEMICOLON . DOT
			+ PLUS - MINUS * MULT / DIV % MOD = EQ == EQEQ != NOTEQ < LT <= LTEQ > GT >= GTEQ
			&& ANDAND || OROR & AND | OR ! NOT ^ XOR ~ COMP ? QUESTION : COLON :: DOUBLE_COLON
			-> ARROW => DOUBLE_ARROW ?? DOUBLE_QUESTION ++ PLUSPLUS -- MINUSMINUS += PLUSEQ -= MINUSEQ
			*= MULTEQ /= DIVEQ %= MODEQ &= ANDEQ |= OREQ ^= XOREQ << LSHIFT <<= LSHIFTEQ
			@ AT .. DOUBLE_DOT ... SPREAD_OPERATOR # HASH ## HASHHASH $ DOLLAR \\ BACKSLASH
			""";

	/** A quote rule. */
	/* package */ record Quote(ETokenType type, boolean escapes, boolean doubledQuotes, boolean multiline) {
	}

	/** Reserved and literal words; keys are lower case if {@link #ignoreCase}. */
	/* package */ final Map<String, ETokenType> words = new HashMap<>();

	/** Operators and delimiters. */
	/* package */ final Map<String, ETokenType> operators = new HashMap<>();

	/** The length of the longest operator. */
	/* package */ int maxOperatorLength;

	/** Whether words are case-insensitive. */
	/* package */ boolean ignoreCase;

	/** Prefixes of end-of-line comments. */
	/* package */ final List<String> lineComments = new ArrayList<>();

	/** Block comments as pairs of opening and closing text. */
	/* package */ final List<String[]> blockComments = new ArrayList<>();

	/** Whether block comments nest. */
	/* package */ boolean nestedComments;

	/** Whether `/**` starts a documentation comment. */
	/* package */ boolean docComments;

	/** Characters that start a whole-line comment in column 0. */
	/* package */ String columnZeroComments = "";

	/** Quote characters and their rules. */
	/* package */ final Map<Character, Quote> quotes = new HashMap<>();

	/** The escape character of quotes with escapes. */
	/* package */ char escape = '\\';

	/** The separator allowed between digits of a number. */
	/* package */ char digitSeparator = '_';

	/** Whether tripled quote characters start multi-line strings. */
	/* package */ boolean tripleQuotes;

	/** Characters that may prefix a string literal (raw, byte, format, verbatim markers). */
	/* package */ String stringPrefixes = "";

	/** The prefix characters that make a string raw: no escapes, doubled quotes, may span lines. */
	/* package */ String rawPrefixes = "";

	/** The text that opens an expression interpolated in a string (closed by the matching bracket), or null. */
	/* package */ String interpolation;

	/** The quote characters whose strings hold interpolations. */
	/* package */ String interpolatingQuotes = "";

	/** Characters, besides letters and underscore, that start an identifier. */
	/* package */ String identifierStart = "";

	/** Characters, besides letters, digits and underscore, inside an identifier (`-` only before a letter or digit). */
	/* package */ String identifierPart = "";

	/** Whether a `.` right after digits ends a statement (no `5.` float literals). */
	/* package */ boolean statementDots;

	/** Whether `'name` is one identifier (lifetimes, type variables) unless it is a character literal. */
	/* package */ boolean tickIdentifiers;

	/** Whether each line break yields an EOL token. */
	/* package */ boolean eol;

	/** Marker that joins the next line (the rest of its line is skipped, no EOL), or null. */
	/* package */ String continuation;

	/** Whether `#` at a line start before a directive name starts a C preprocessor directive line. */
	/* package */ boolean cPreprocessor;

	/** Words that form one PREPROCESSOR_DIRECTIVE token with a preceding `#`. */
	/* package */ final Set<String> hashWords = new HashSet<>();

	/** Words that form one token with a preceding `@`, and the types of these tokens. */
	/* package */ final Map<String, ETokenType> atWords = new HashMap<>();

	/** Whether `@"…"` is one string literal. */
	/* package */ boolean atStrings;

	/** Creates the base of the C-like languages: C comments, strings, characters and operators, `$` in names. */
	/* package */ static LexicalSyntax cLike() {
		LexicalSyntax syntax = new LexicalSyntax().ops(C_OPERATORS).lineComments("//").blockComment("/*", "*/")
				.quote('"', ETokenType.STRING_LITERAL, true, false, false)
				.quote('\'', ETokenType.CHARACTER_LITERAL, true, false, false);
		syntax.docComments = true;
		syntax.identifierStart = "$";
		syntax.identifierPart = "$";
		return syntax;
	}

	/** Creates the base of the SQL dialects: case-insensitive, `--` and `/* *\/` comments, `'…''…'` strings. */
	/* package */ static LexicalSyntax sqlLike() {
		// `'` strings may span lines and escape a quote by doubling it. `"…"` yields an IDENTIFIER
		// token.
		return new LexicalSyntax().ignoreCase().ops(C_OPERATORS).ops(":= COLON_EQ <> NOTEQ").lineComments("--")
				.blockComment("/*", "*/").quote('\'', ETokenType.STRING_LITERAL, false, true, true)
				.quote('"', ETokenType.IDENTIFIER, false, true, false);
	}

	/** Creates the base of the Pascal-like languages: case-insensitive, `(* *)` comments, `'…'` strings. */
	/* package */ static LexicalSyntax pascalLike() {
		// `..` is already among the C operators; adding it again replaces the entry with the same
		// type.
		return new LexicalSyntax().ignoreCase().ops(C_OPERATORS).ops(":= COLON_EQ <> NOTEQ .. DOUBLE_DOT")
				.blockComment("(*", "*)").quote('\'', ETokenType.STRING_LITERAL, false, true, false);
	}

	/** Creates a syntax without any rule (only identifiers, numbers and the C operators). */
	/* package */ static LexicalSyntax plain() {
		return new LexicalSyntax().ops(C_OPERATORS);
	}

	/** Makes words case-insensitive; call before adding words. */
	/* package */ LexicalSyntax ignoreCase() {
		// Must come before kw and literals, because words are lower-cased only when added.
		ignoreCase = true;
		return this;
	}

	/**
	 * Adds reserved words, separated by white space. A word maps to the constant of its upper-case name with `-`
	 * as `_`, or to the constant given after `=` (e.g. `__attribute__=ATTRIBUTE`).
	 */
	/* package */ LexicalSyntax kw(String spec) {
		for (String word : spec.trim().split("\\s+")) {
			// The search starts at index 1, so `=` as the first character never splits a word. An
			// unknown type name makes valueOf throw.
			int equals = word.indexOf('=', 1);
			if (equals > 0) {
				addWord(word.substring(0, equals), ETokenType.valueOf(word.substring(equals + 1)));
			} else {
				// For example, `non-sealed` maps to NON_SEALED.
				addWord(word, ETokenType.valueOf(word.toUpperCase(Locale.ROOT).replace('-', '_')));
			}
		}
		return this;
	}

	/** Adds literal words: boolean words and null words (may be empty). */
	/* package */ LexicalSyntax literals(String booleans, String nulls) {
		for (String word : booleans.split(" ")) {
			addWord(word, ETokenType.BOOLEAN_LITERAL);
		}
		// An empty nulls string adds no word, because empty parts are skipped.
		for (String word : nulls.split(" ")) {
			if (!word.isEmpty()) {
				addWord(word, ETokenType.NULL_LITERAL);
			}
		}
		return this;
	}

	private void addWord(String word, ETokenType type) {
		// Keys are stored in lower case so that lookupWord matches any spelling.
		words.put(ignoreCase ? word.toLowerCase(Locale.ROOT) : word, type);
	}

	/** Returns the type of a reserved or literal word, or null. */
	/* package */ ETokenType lookupWord(String word) {
		return words.get(ignoreCase ? word.toLowerCase(Locale.ROOT) : word);
	}

	/** Adds or replaces operators (text and type, alternating, separated by white space). */
	/* package */ LexicalSyntax ops(String spec) {
		String[] parts = spec.trim().split("\\s+");
		for (int i = 0; i < parts.length; i += 2) {
			// The parts must come in pairs; an odd count throws. A later entry with the same text
			// replaces the earlier one.
			operators.put(parts[i], ETokenType.valueOf(parts[i + 1]));
			maxOperatorLength = Math.max(maxOperatorLength, parts[i].length());
		}
		return this;
	}

	/** Removes operators (separated by white space). */
	/* package */ LexicalSyntax noOps(String spec) {
		for (String operator : spec.trim().split("\\s+")) {
			// maxOperatorLength keeps its value; the scanner then only tries lengths that no
			// longer match.
			operators.remove(operator);
		}
		return this;
	}

	/** Adds end-of-line comment prefixes. */
	/* package */ LexicalSyntax lineComments(String... prefixes) {
		lineComments.addAll(List.of(prefixes));
		return this;
	}

	/** Removes all comment rules. */
	/* package */ LexicalSyntax noComments() {
		lineComments.clear();
		blockComments.clear();
		return this;
	}

	/** Adds a block comment. */
	/* package */ LexicalSyntax blockComment(String open, String close) {
		// Block comments are tried in the order they were added, and the first opening text that
		// matches wins.
		blockComments.add(new String[] { open, close });
		return this;
	}

	/** Sets the rule of a quote character; `escapes` enables the {@link #escape} character. */
	/* package */ LexicalSyntax quote(char quote, ETokenType type, boolean escapes, boolean doubledQuotes,
			boolean multiline) {
		// Replaces any earlier rule for the same character.
		quotes.put(quote, new Quote(type, escapes, doubledQuotes, multiline));
		return this;
	}

	/** Sets the escape character of quotes with escapes (default backslash). */
	/* package */ LexicalSyntax escape(char character) {
		escape = character;
		return this;
	}

	/** Removes quote characters. */
	/* package */ LexicalSyntax noQuotes(String quoteCharacters) {
		for (char quote : quoteCharacters.toCharArray()) {
			quotes.remove(quote);
		}
		return this;
	}

	/** Sets the column-0 comment characters. */
	/* package */ LexicalSyntax columnZeroComments(String characters) {
		columnZeroComments = characters;
		return this;
	}

	/** Sets the string prefix characters and those of them that make a string raw. */
	/* package */ LexicalSyntax stringPrefixes(String characters, String raw) {
		stringPrefixes = characters;
		rawPrefixes = raw;
		return this;
	}

	/** Sets the text that opens an interpolation (`${`, `\(`) and the quote characters whose strings hold it. */
	/* package */ LexicalSyntax interpolation(String open, String quoteCharacters) {
		interpolation = open;
		interpolatingQuotes = quoteCharacters;
		return this;
	}

	/** Sets the extra identifier start and part characters. */
	/* package */ LexicalSyntax identifierCharacters(String start, String part) {
		identifierStart = start;
		identifierPart = part;
		return this;
	}

	/** Enables triple-quoted strings. */
	/* package */ LexicalSyntax tripleQuotes() {
		tripleQuotes = true;
		return this;
	}

	/** Enables nested block comments. */
	/* package */ LexicalSyntax nestedComments() {
		nestedComments = true;
		return this;
	}

	/** Makes a `.` after digits a statement end unless a digit follows. */
	/* package */ LexicalSyntax statementDots() {
		statementDots = true;
		return this;
	}

	/** Enables `'name` identifiers. */
	/* package */ LexicalSyntax tickIdentifiers() {
		tickIdentifiers = true;
		return this;
	}

	/** Enables EOL tokens, with an optional line continuation marker. */
	/* package */ LexicalSyntax eol(String continuationMarker) {
		eol = true;
		continuation = continuationMarker;
		return this;
	}

	/** Enables C preprocessor directive lines. */
	/* package */ LexicalSyntax cPreprocessor() {
		cPreprocessor = true;
		return this;
	}

	/** Adds `#word` directive words. */
	/* package */ LexicalSyntax hashWords(String spec) {
		hashWords.addAll(List.of(spec.trim().split("\\s+")));
		return this;
	}

	/** Adds `@word` words, each mapping to the type of its name (or the type after `=`). */
	/* package */ LexicalSyntax atWords(String spec) {
		for (String word : spec.trim().split("\\s+")) {
			int equals = word.indexOf('=');
			// Without `=`, the name is only upper-cased; `-` is not turned into `_`, unlike in kw.
			atWords.put(equals < 0 ? word : word.substring(0, equals), ETokenType.valueOf(
					equals < 0 ? word.toUpperCase(Locale.ROOT) : word.substring(equals + 1)));
		}
		return this;
	}

	/** Makes `@"…"` one string literal. */
	/* package */ LexicalSyntax atStrings() {
		atStrings = true;
		return this;
	}
}
