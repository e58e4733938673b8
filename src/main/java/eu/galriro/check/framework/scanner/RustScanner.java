package eu.galriro.check.framework.scanner;

import java.io.Reader;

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
}
