/*
 * Scans Swift with C-like rules that include triple quotes, nested comments, interpolation,
 * backtick identifiers and # directive words, and adds raw strings in scanSpecial. A raw string's
 * closing delimiter repeats its opening quotes followed by the same number of hashes, so quotes
 * and backslashes inside it need no escaping.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Swift.
 */
public class SwiftScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.eol(null).tripleQuotes().nestedComments().noQuotes("'").interpolation("\\(", "\"")
			.quote('`', ETokenType.IDENTIFIER, false, false, false)
			.hashWords("if elseif else endif sourceLocation available unavailable").literals("true false", "nil")
			.kw("""
			associatedtype class deinit enum extension fileprivate func import init inout internal let open
			operator private precedencegroup protocol public rethrows static struct subscript typealias var break
			case catch continue default defer do else fallthrough for guard if in repeat return throw switch where
			while as is super self throws try async await convenience dynamic final lazy mutating nonmutating
			optional override required some unowned weak willSet didSet get set
			""");

	/** Constructor. */
	public SwiftScanner(Reader reader, @Nullable String originId) {
		// All instances share the static rule set.
		super(reader, originId, ELanguage.SWIFT, SYNTAX);
	}

	/** The start of a raw string `#"…"#` or `#"""…"""#`: any number of hashes (group 1), the quotes (group 2). */
	private static final Pattern RAW_STRING_START = Pattern.compile("(#+)(\"(?:\"\")?)");

	/** Scans raw strings, which may hold quotes and backslashes. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// A raw string always opens with #, so any other character skips the regex.
		if (charAt(pos) != '#') {
			return null;
		}
		// The region makes lookingAt anchor the match at pos rather than searching further on.
		Matcher matcher = RAW_STRING_START.matcher(input).region(pos, input.length());
		// The terminator is the quotes followed by the hashes: for ##"""a"""## group 2 is three
		// quotes and group 1 is two hashes, giving a closing delimiter of three quotes then ##;
		// scanning resumes after the opening quotes, and anything else returns null.
		return matcher.lookingAt() ? emitDelimitedString(matcher.group(2) + matcher.group(1), matcher.end()) : null;
	}
}
