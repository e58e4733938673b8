package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for scanning texts.
 */
public final class ScannerUtils {

	private ScannerUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Scans the text with the lenient scanner of the language and returns all tokens (comments, EOLs and error
	 * tokens included) without the final EOF token.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		ILenientScanner scanner = ScannerFactory.newLenientScanner(language, text, originId);
		List<IToken> tokens = new ArrayList<>();
		try {
			// EOF is not added, and the loop stops only when the scanner returns it. A lenient
			// scanner reports malformed input as error tokens instead of throwing.
			for (IToken token = scanner.getNextToken(); token.getType() != ETokenType.EOF; token = scanner
					.getNextToken()) {
				tokens.add(token);
			}
		} catch (IOException e) {
			// The IOException is wrapped unchecked so callers need not handle it.
			throw new UncheckedIOException(e);
		}
		return tokens;
	}
}
