/*
 * Token of the toy language, which keeps the base token fields, reports TOY as its language and
 * builds new tokens of its own class through newToken.
 */
package eu.galriro.check.framework.scanner;

import org.conqat.lib.commons.test.IndexValueClass;

/**
 * Token for toy language.
 */
@IndexValueClass(containedInBackup = true)
public class ToyToken extends Token {

	private static final long serialVersionUID = 1L;

	/* package */ ToyToken(ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.TOY;
	}

	/**
	 * The int offset here widens to the constructor's long parameter.
	 */
	@Override
	public ToyToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new ToyToken(type, offset, lineNumber, text, originId);
	}

}
