/*
 * Scans Transact-SQL with SQL-like rules, @ and # in identifiers, an N prefix for strings and a
 * keyword list, and adds bracketed names as single identifiers.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Transact-SQL.
 */
public class TSQLScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.sqlLike()
			.identifierCharacters("@#", "@#$").stringPrefixes("Nn", "").literals("true false", "null")
			.kw("""
			add all alter and any as asc begin between break by case catch check close commit continue create cursor
			declare default delete desc distinct drop else end exec execute exists fetch from function goto grant
			group having if in index insert intersect into is join like merge not of on open or order print
			procedure raiserror return rollback select set table then tran transaction trigger truncate try union
			update values view when where while with
			""");

	/** Constructor. */
	public TSQLScanner(Reader reader, @Nullable String originId) {
		// Every instance shares the one static rule set.
		super(reader, originId, ELanguage.TSQL, SYNTAX);
	}

	/** Scans a bracketed name such as `[my table]` as one identifier. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// close is the first ] at or after pos, or -1 when pos holds no [.
		int close = charAt(pos) == '[' ? input.indexOf(']', pos) : -1;
		// A found ] lies after the [, so close > 0 means found; the second test keeps the name on
		// one line. For "[my table]" at 0, close is 9 and ten characters are emitted.
		if (close > 0 && lineEnd(pos) > close) {
			return emit(ETokenType.IDENTIFIER, close + 1);
		}
		// A [ with no ] before the line ends falls to the ordinary rules.
		return null;
	}
}
