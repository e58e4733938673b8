package eu.galriro.check.framework.core.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for checks.
 */
public final class CheckUtils {

	/** The token types of string and character literals. */
	public static final Set<ETokenType> STRING_LITERALS = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL));

	/** Quotes that enclose literals, the longer ones first. */
	private static final List<String> QUOTES = List.of("\"\"\"", "'''", "\"", "'", "`");

	/**
	 * Returns the text of a string or character literal without its enclosing quotes ({@code '},
	 * {@code "}, {@code `} or a tripled quote). Other text is returned unchanged.
	 */
	public static String getUnquotedTextForCharacterLiteral(IToken literal) {
		String text = literal.getText();
		// Order matters: checking the tripled quotes first strips all three from """abc""", where
		// a single quote would leave ""abc"".
		for (String quote : QUOTES) {
			// The length check keeps one quote from counting as both ends: a lone " stays as is,
			// while "" gives an empty string.
			if (text.length() >= 2 * quote.length() && text.startsWith(quote) && text.endsWith(quote)) {
				return text.substring(quote.length(), text.length() - quote.length());
			}
		}
		return text;
	}

	private CheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
