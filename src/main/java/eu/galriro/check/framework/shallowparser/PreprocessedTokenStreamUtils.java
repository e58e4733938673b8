package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for token lists produced by a preprocessor. */
public final class PreprocessedTokenStreamUtils {

	/** The origin id that the preprocessor gives to tokens of macro expansions. */
	private static final String MACRO_ORIGIN = "##macro##";

	/** Returns whether the token stems from a macro expansion. */
	public static boolean isTokenMacroExpanded(IToken token) {
		// The comparison is by string content. A null origin id counts as not macro-expanded.
		return MACRO_ORIGIN.equals(token.getOriginId());
	}

	/** This class is only a collection of methods and may not be instantiated. */
	private PreprocessedTokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
