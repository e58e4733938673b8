/*
 * Scans PowerShell with case-insensitive C-like rules and adds three special forms in scanSpecial:
 * here-strings, $ variables and dash-named operators. Operators with a symbol twin in
 * TWIN_OPERATORS get that symbol's token type, so -eq and == scan alike; the rest of
 * NAMED_OPERATORS share one NAMED_OPERATOR type. CASE_OPERATORS lists the names that also accept a
 * c or i prefix, which is stripped before lookup.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for PowerShell.
 */
public class PowershellScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ignoreCase().noComments().lineComments("#").blockComment("<#", "#>")
			.identifierCharacters("$", "-").escape('`').quote('"', ETokenType.STRING_LITERAL, true, false, true)
			.quote('\'', ETokenType.STRING_LITERAL, false, true, true).literals("$true $false", "$null").kw("""
			begin break catch class continue data do dynamicparam else elseif end enum exit filter finally for
			foreach from function if in param process return switch throw trap try until using var while workflow
			""");

	/** The operators `-name` that have a symbol twin, by lower-case name. */
	private static final Map<String, ETokenType> TWIN_OPERATORS = Map.ofEntries(Map.entry("eq", ETokenType.EQEQ),
			Map.entry("ne", ETokenType.NOTEQ), Map.entry("gt", ETokenType.GT), Map.entry("ge", ETokenType.GTEQ),
			Map.entry("lt", ETokenType.LT), Map.entry("le", ETokenType.LTEQ), Map.entry("and", ETokenType.ANDAND),
			Map.entry("or", ETokenType.OROR), Map.entry("xor", ETokenType.XOR), Map.entry("not", ETokenType.NOT),
			Map.entry("band", ETokenType.AND), Map.entry("bor", ETokenType.OR), Map.entry("bxor", ETokenType.XOR),
			Map.entry("bnot", ETokenType.COMP), Map.entry("shl", ETokenType.LSHIFT));

	/** The other operators `-name`, by lower-case name. */
	private static final Set<String> NAMED_OPERATORS = Set.of("like", "notlike", "match", "notmatch", "contains",
			"notcontains", "in", "notin", "replace", "split", "join", "is", "isnot", "as", "f", "shr");

	/** The operators that also take a `c` (case-sensitive) or `i` (case-insensitive) prefix. */
	private static final Set<String> CASE_OPERATORS = Set.of("eq", "ne", "gt", "ge", "lt", "le", "like", "notlike",
			"match", "notmatch", "contains", "notcontains", "in", "notin", "replace", "split");

	/** Constructor. */
	public PowershellScanner(Reader reader, @Nullable String originId) {
		// All instances share the static rule set and operator tables.
		super(reader, originId, ELanguage.POWERSHELL, SYNTAX);
	}

	/**
	 * Scans here-strings `@"…"@` and `@'…'@`, whose closing quote starts a line, variables, whose names hold no
	 * `-`, and the operators `-name`.
	 */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// Read ahead before the @ test so both quote kinds can be checked in one condition.
		char quote = charAt(pos + 1);
		if (charAt(pos) == '@' && (quote == '"' || quote == '\'')) {
			// The terminator begins with a line break, so the closing quote and @ only end the
			// string at the start of a line; scanning resumes after the opening @ and quote.
			return emitDelimitedString("\n" + quote + "@", pos + 2);
		}
		// The word is measured from the character after pos, so it covers a variable or operator
		// name without its $ or - sign.
		int end = wordEnd(pos + 1);
		// A lone $ with no name after it is left to the other rules.
		if (charAt(pos) == '$' && end > pos + 1) {
			// The lookup includes the $, so $true, $false or $null can match the rules' words.
			ETokenType type = SYNTAX.lookupWord(input.substring(pos, end));
			return emit(type == null ? ETokenType.IDENTIFIER : type, end);
		}
		// Lower-casing makes -EQ, -Eq and -eq one operator, matching the lower-case table keys.
		String name = input.substring(pos + 1, end).toLowerCase(Locale.ROOT);
		// Only a dash followed by at least one word character can be an operator.
		if (charAt(pos) != '-' || name.isEmpty()) {
			return null;
		}
		// The prefix is stripped only when the whole name is not itself an operator and the rest
		// is one that takes a prefix: -ceq becomes eq and -ilike becomes like, while -in and
		// -isnot stay unchanged.
		if (!TWIN_OPERATORS.containsKey(name) && !NAMED_OPERATORS.contains(name)
				&& CASE_OPERATORS.contains(name.substring(1)) && "ci".indexOf(name.charAt(0)) >= 0) {
			name = name.substring(1);
		}
		if (TWIN_OPERATORS.containsKey(name)) {
			// The named operator gets the token type of its symbol twin, for example -shl gets
			// LSHIFT.
			return emit(TWIN_OPERATORS.get(name), end);
		}
		// An unknown name such as the parameter -Path returns null and is scanned by the ordinary
		// rules.
		return NAMED_OPERATORS.contains(name) ? emit(ETokenType.NAMED_OPERATOR, end) : null;
	}
}
