package eu.galriro.check.framework.util.tokens;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for the tokens of work-item texts (TOML).
 */
public final class WiaTokenUtils {

	private WiaTokenUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Replaces the TOML escape sequences of a basic string literal (`"…"` or `"""…"""`, quotes kept) by the
	 * characters they stand for. A backslash at a line end drops the line break and the white space after it.
	 */
	public static String translateTomlEscapes(String literal) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			// A lone backslash as the last character is copied unchanged.
			if (c != '\\' || i + 1 >= literal.length()) {
				result.append(c);
				continue;
			}
			// The pre-increment consumes the escape letter, so the loop continues after it.
			char next = literal.charAt(++i);
			switch (next) {
			case 'b' -> result.append('\b');
			case 't' -> result.append('\t');
			case 'n' -> result.append('\n');
			case 'f' -> result.append('\f');
			case 'r' -> result.append('\r');
			case 'e' -> result.append('\u001B');
			case 'u', 'U' -> {
				int length = next == 'u' ? 4 : 8;
				// The slice is clamped at the end, so a short tail fails the length check.
				// Example: a backslash, u, then 00e9 appends é and skips four digits.
				String hex = literal.substring(i + 1, Math.min(i + 1 + length, literal.length()));
				if (hex.matches("[0-9a-fA-F]{" + length + "}") && Character.isValidCodePoint(Integer.parseInt(hex, 16))) {
					result.appendCodePoint(Integer.parseInt(hex, 16));
					i += length;
				} else {
					// Invalid escapes keep the backslash and letter; any following digits are
					// copied by later iterations.
					result.append('\\').append(next);
				}
			}
			default -> {
				// Any white space after a backslash starts the trim, not only a line break, and
				// the whole run is dropped.
				if (Character.isWhitespace(next)) {
					while (i + 1 < literal.length() && Character.isWhitespace(literal.charAt(i + 1))) {
						i++;
					}
				} else {
					result.append(next);
				}
			}
			}
		}
		return result.toString();
	}

	/** Removes one leading and one trailing quote character. */
	public static String removeStringQuotes(String literal) {
		// Needs at least two characters. A triple-quoted literal keeps two quotes on each side.
		return literal.substring(1, literal.length() - 1);
	}
}
