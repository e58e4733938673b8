package eu.galriro.check.framework.scanner;

/**
 * Thrown by a strict scanner on malformed input.
 */
public class ScannerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The error token. */
	private final IToken token;

	/** Constructor. */
	public ScannerException(IToken token) {
		super("Scanner error " + token);
		this.token = token;
	}

	/** Returns the error token. */
	public IToken getToken() {
		return token;
	}
}
