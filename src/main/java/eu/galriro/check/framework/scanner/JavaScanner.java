/*
 * Tokenizes Java with C-like rules plus triple quotes, an `@` operator token and true/false/null
 * literals. The keyword list also holds var, record, sealed, permits and yield.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Java.
 */
public class JavaScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.tripleQuotes().ops("@ AT_OPERATOR").literals("true false", "null").kw("""
			abstract assert boolean break byte case catch char class const continue default do double else enum
			extends final finally float for goto if implements import instanceof int interface long native new
			package private protected public return short static strictfp super switch synchronized this throw
			throws transient try void volatile while var record sealed permits yield
			""");

	/** Constructor. */
	public JavaScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.JAVA, SYNTAX);
	}
}
