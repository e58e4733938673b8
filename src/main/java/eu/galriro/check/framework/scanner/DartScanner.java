package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Dart.
 */
public class DartScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.tripleQuotes().nestedComments().stringPrefixes("r", "r").interpolation("${", "\"'")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, false).ops("...? SPREAD_OPERATOR")
			.lineComments("///").atWords("override pragma").literals("true false", "null").kw("""
			abstract as assert async await base break case catch class const continue covariant default deferred do
			dynamic else enum export extends extension external factory final finally for function get if
			implements import in interface is late library mixin new of on operator part required rethrow return
			sealed set static super switch sync this throw try typedef var void when while with yield int
			double num bool
			""");

	/** Constructor. */
	public DartScanner(Reader reader, @Nullable String originId) {
		// No scanSpecial override exists here, so SYNTAX alone defines the tokens.
		super(reader, originId, ELanguage.DART, SYNTAX);
	}
}
