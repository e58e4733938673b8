package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.stream.Collectors;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the texts of token lists. */
public final class TokenStreamTextUtils {

	/** Returns the texts of the tokens joined without separator. */
	public static String concatTokenTexts(List<IToken> tokens) {
		return concatTokenTexts(tokens, "");
	}

	/** Returns the texts of the tokens joined with the given separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		// Texts appear in list order; an empty list gives the empty string.
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(separator));
	}

	/** This class is only a collection of methods and may not be instantiated. */
	private TokenStreamTextUtils() {
		// Throwing also blocks instantiation through reflection, which the private modifier alone
		// does not.
		throw new UtilsInstantiationNotSupportedException();
	}
}
