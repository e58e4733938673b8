package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for C#.
 */
public class CSScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.cPreprocessor().stringPrefixes("@$", "@").literals("true false", "null").kw("""
			abstract as base bool break byte case catch char checked class const continue decimal default delegate
			do double else enum event explicit extern finally fixed float for foreach goto if implicit in int
			interface internal is lock long namespace new object operator out override params private protected
			public readonly ref return sbyte sealed short sizeof stackalloc static string struct switch this throw
			try typeof uint ulong unchecked unsafe ushort using virtual void volatile while add alias async await
			dynamic get global init let nameof partial record remove required set value var when where yield
			""");

	/** Constructor. */
	public CSScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.CS, SYNTAX);
	}

	/** The start of a raw string literal: three or more quotes (group 1), after the `$` of interpolated ones. */
	private static final Pattern RAW_STRING_START = Pattern.compile("\\$*(\"{3,})");

	/** Scans raw string literals, which end at as many quotes as they start with. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// Raw strings start with quotes or with the $ of an interpolated one, so other characters
		// are skipped cheaply.
		if (charAt(pos) != '"' && charAt(pos) != '$') {
			return null;
		}
		// Any number of $ may precede a run of three or more quotes, e.g. $$"""a {x}""". Plain "x"
		// or "" does not match.
		Matcher matcher = RAW_STRING_START.matcher(input).region(pos, input.length());
		// Group 1 is the opening quote run, so the literal ends at the same number of quotes. The
		// content starts after the match.
		return matcher.lookingAt() ? emitDelimitedString(matcher.group(1), matcher.end()) : null;
	}
}
