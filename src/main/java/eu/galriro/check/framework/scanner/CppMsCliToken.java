/*
 * Token class for C++ with the CLI extensions: it reports CPP_MS_CLI as its language, and newToken
 * creates copies of this same class.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of C++ with Microsoft CLI extensions.
 */
public class CppMsCliToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CppMsCliToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.CPP_MS_CLI;
	}

	@Override
	public CppMsCliToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The int offset is widened to the constructor's long.
		return new CppMsCliToken(type, offset, lineNumber, text, originId);
	}
}
