/*
 * Token class for C source: it reports ELanguage.C as its language, and newToken builds copies of
 * this same class, so derived tokens stay C tokens.
 */
package eu.galriro.check.framework.scanner;

/**
 * Token of C.
 */
public class CToken extends Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.C;
	}

	@Override
	public CToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The int offset is widened to the long that the constructor takes.
		return new CToken(type, offset, lineNumber, text, originId);
	}
}
