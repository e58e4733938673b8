package eu.galriro.check.framework.scanner;

import java.io.IOException;

/**
 * Wraps a lenient scanner and throws on its error tokens.
 */
public class StrictScanner implements IScanner {

	/** The wrapped scanner. */
	private final ILenientScanner scanner;

	/** Constructor. */
	public StrictScanner(ILenientScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public IToken getNextToken() throws IOException, ScannerException {
		IToken token = scanner.getNextToken();
		// Any token in the ERROR class aborts scanning. EOF and all other tokens pass through
		// unchanged.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.ERROR) {
			throw new ScannerException(token);
		}
		return token;
	}
}
