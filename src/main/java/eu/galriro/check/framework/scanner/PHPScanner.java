package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for PHP.
 */
public class PHPScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ignoreCase().lineComments("#").ops("=== EQEQEQ !== NOTEQEQ")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, true).literals("true false", "null").kw("""
			abstract and array as break callable case catch class clone const continue declare default do echo
			else elseif empty enddeclare endfor endforeach endif endswitch endwhile enum extends final finally fn for
			foreach function global goto if implements include include_once instanceof insteadof interface isset
			list match namespace new or print private protected public readonly require require_once return static
			switch throw trait try unset use var while xor yield
			""");

	/** Constructor. */
	public PHPScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.PHP, SYNTAX);
	}
}
