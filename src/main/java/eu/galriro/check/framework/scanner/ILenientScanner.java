package eu.galriro.check.framework.scanner;

import java.io.IOException;

/**
 * A scanner that never fails on malformed input: it yields error tokens instead, and an EOF token at the end.
 */
public interface ILenientScanner {

	/** Returns the next token; the EOF token at the end of the input. */
	IToken getNextToken() throws IOException;
}
