package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Constants of the C++ shallow parser that checks use (this library has no C++ shallow parser). */
public final class CppShallowParser {

	/** The tokens that can be identifiers in C++ (e.g. declarators after a type's closing brace). */
	public static final ITokenMatcher VALID_IDENTIFIERS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER);

	/**
	 * Holds only constants; the constructor throws so that no object of this class is ever
	 * created.
	 */
	private CppShallowParser() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
