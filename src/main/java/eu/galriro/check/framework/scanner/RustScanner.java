package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Rust.
 */
public class RustScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.nestedComments().tickIdentifiers().stringPrefixes("br", "r")
			.literals("true false", "").kw("""
			as async await break const continue crate dyn else enum extern fn for if impl in let loop match
			mod=MODULE move
			mut pub ref return self static struct super trait type union unsafe use where while
			""");

	/** Constructor. */
	public RustScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.RUST, SYNTAX);
	}

	/** The start of a raw string with hashes, `r#"…"#` or `br#"…"#`. */
	private static final Pattern RAW_STRING_START = Pattern.compile("b?r(#+)\"");

	/** Scans raw strings with hashes, which may hold quotes. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// This is a cheap check before the pattern. Only raw strings with at least one hash are
		// handled here.
		if ("br".indexOf(charAt(pos)) < 0) {
			return null;
		}
		Matcher matcher = RAW_STRING_START.matcher(input).region(pos, input.length());
		// The string ends only at a quote followed by the same hashes. For example, r##"a"#b"##
		// does not end at "# but at "##.
		return matcher.lookingAt() ? emitDelimitedString("\"" + matcher.group(1), matcher.end()) : null;
	}
}
