package eu.galriro.check.framework.scanner;

/**
 * Thrown by a strict scanner on malformed input.
 */
public class ScannerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ScannerException(IToken token) {
		// The message relies on the token's toString to show its type, text and position.
		super("Scanner error " + token);
	}
}
