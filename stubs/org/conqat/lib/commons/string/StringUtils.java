/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.string;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for strings. */
public final class StringUtils {

	/** Maps characters to the letter that follows a backslash in their escaped form. */
	public static final Map<Character, Character> ESCAPE_NEWLINE = Map.of('\n', 'n');

	private static final String LINE_BREAK_REGEX = "\r\n|\r|\n";

	private StringUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the string is null or has length 0. */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** Returns whether the text starts with one of the prefixes. */
	public static boolean startsWithOneOf(String text, String... prefixes) {
		for (String prefix : prefixes) {
			if (text.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Removes the prefix once if present. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix once if present. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Removes one leading and one trailing double quote where present. */
	public static String removeDoubleQuotes(String text) {
		return stripSuffix(stripPrefix(text, "\""), "\"");
	}

	/** Splits at the first separator; without it, the whole text and "". */
	public static Pair<String, String> splitAtFirst(String text, char separator) {
		return splitAt(text, text.indexOf(separator));
	}

	/** Splits at the last separator; without it, the whole text and "". */
	public static Pair<String, String> splitAtLast(String text, char separator) {
		return splitAt(text, text.lastIndexOf(separator));
	}

	private static Pair<String, String> splitAt(String text, int index) {
		if (index < 0) {
			return new Pair<>(text, "");
		}
		return new Pair<>(text.substring(0, index), text.substring(index + 1));
	}

	/** Returns the part before the first separator, or the whole text. */
	public static String getFirstPart(String text, char separator) {
		return getFirstPart(text, String.valueOf(separator));
	}

	/** Returns the part before the first separator, or the whole text. */
	public static String getFirstPart(String text, String separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/** Returns the part after the last separator, or the whole text. */
	public static String getLastPart(String text, char separator) {
		return getLastPart(text, String.valueOf(separator));
	}

	/** Returns the part after the last separator, or the whole text. */
	public static String getLastPart(String text, String separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(index + separator.length());
	}

	/** Returns the part before the last separator, or "" without a separator. */
	public static String removeLastPart(String text, char separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return "";
		}
		return text.substring(0, index);
	}

	/** Splits the text into lines; trailing empty lines are dropped, so empty text has none. */
	public static String[] splitLines(String text) {
		return text.isEmpty() ? new String[0] : text.split(LINE_BREAK_REGEX);
	}

	/** Splits the text at the separator regex into a new mutable list; null gives an empty list. */
	public static List<String> splitToList(String text, String separatorRegex) {
		if (text == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(List.of(text.split(separatorRegex)));
	}

	/** Returns the number of line breaks plus one. */
	public static int countLines(String text) {
		return text.split(LINE_BREAK_REGEX, -1).length;
	}

	/** Replaces each line break with the replacement. */
	public static String replaceLineBreaks(String text, String replacement) {
		return text.replaceAll(LINE_BREAK_REGEX, java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/** Replaces each line break with the replacement character. */
	public static String replaceLineBreaks(String text, char replacement) {
		return replaceLineBreaks(text, String.valueOf(replacement));
	}

	/** Replaces each character that is a key of the map by a backslash and its mapped letter. */
	public static String escapeChars(String text, Map<Character, Character> escapes) {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			Character escaped = escapes.get(c);
			if (escaped == null) {
				result.append(c);
			} else {
				result.append('\\').append(escaped);
			}
		}
		return result.toString();
	}

	/** Reverses {@link #escapeChars(String, Map)}; other backslash sequences stay. */
	public static String unescapeChars(String text, Map<Character, Character> escapes) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				Character original = findKey(escapes, text.charAt(i + 1));
				if (original != null) {
					result.append(original);
					i++;
					continue;
				}
			}
			result.append(c);
		}
		return result.toString();
	}

	private static Character findKey(Map<Character, Character> escapes, char escaped) {
		for (Map.Entry<Character, Character> entry : escapes.entrySet()) {
			if (entry.getValue() == escaped) {
				return entry.getKey();
			}
		}
		return null;
	}
}
