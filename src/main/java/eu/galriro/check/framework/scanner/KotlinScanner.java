/*
 * Tokenizes Kotlin with C-like rules and eol set to null, plus triple quotes, nested comments,
 * `${` interpolation, backquoted names as IDENTIFIER tokens and true/false/null literals.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Kotlin.
 */
public class KotlinScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike().eol(null).tripleQuotes().nestedComments()
			.interpolation("${", "\"").quote('`', ETokenType.IDENTIFIER, false, false, false)
			.literals("true false", "null").kw("""
			as break class continue do else for fun if in interface is object package return super this throw
			try typealias typeof val var when while by catch constructor delegate dynamic field file finally get
			import init param property receiver set setparam value where abstract actual annotation companion const
			crossinline data enum expect external final infix inline inner internal lateinit noinline open operator
			out override private protected public reified sealed suspend tailrec vararg it
			""");

	/** Constructor. */
	public KotlinScanner(Reader reader, @Nullable String originId) {
		// With no scanSpecial override, SYNTAX alone decides every token; its keyword list
		// includes soft and modifier words and `it`.
		super(reader, originId, ELanguage.KOTLIN, SYNTAX);
	}
}
