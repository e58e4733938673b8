package eu.galriro.check.framework.scanner;

import java.io.IOException;

/**
 * A scanner that throws a {@link ScannerException} on malformed input.
 */
public interface IScanner {

	/** Returns the next token; the EOF token at the end of the input. */
	IToken getNextToken() throws IOException, ScannerException;
}
