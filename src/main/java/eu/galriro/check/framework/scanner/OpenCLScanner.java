/*
 * Defines the OpenCL lexer as C-like rules with the cPreprocessor option, true, false and NULL
 * literals, and a keyword list holding both underscore-prefixed and plain address-space
 * qualifiers; the base class does the scanning.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for OpenCL.
 */
public class OpenCLScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.cPreprocessor().literals("true false", "NULL").kw("""
			auto break case char const continue default do double else enum extern float for goto if inline int long
			register restrict return short signed sizeof static struct switch typedef union unsigned void volatile
			while bool half uchar ushort uint ulong __kernel kernel __global global __local local __constant
			constant __private private read_only write_only read_write
			""");

	/** Constructor. */
	public OpenCLScanner(Reader reader, @Nullable String originId) {
		// Every instance shares the one static rule set.
		super(reader, originId, ELanguage.OPEN_CL, SYNTAX);
	}
}
