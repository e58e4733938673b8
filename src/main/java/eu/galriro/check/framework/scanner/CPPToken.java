/*
 * C++ token that reports its language as C++, and whose newToken builds further CPPToken instances
 * so derived tokens keep that language.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of C++.
 */
public class CPPToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CPPToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.CPP;
	}

	@Override
	public CPPToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new CPPToken(type, offset, lineNumber, text, originId);
	}
}
