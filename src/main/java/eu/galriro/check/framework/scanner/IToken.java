package eu.galriro.check.framework.scanner;

import java.io.Serializable;

/**
 * A token of a scanned text. Line numbers and offsets are 0-based, the end offset is inclusive and the text is the
 * raw lexeme. Tokens compare by identity.
 */
public interface IToken extends Serializable {

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the raw text of the token. */
	String getText();

	/** Returns the 0-based line number of the token's start. */
	int getLineNumber();

	/** Returns the 0-based character offset of the token's start. */
	int getOffset();

	/** Returns the 0-based character offset of the token's last character (inclusive). */
	int getEndOffset();

	/** Returns the id (e.g. file name) of the origin the token was scanned from. */
	String getOriginId();

	/** Returns the language of the token. */
	ELanguage getLanguage();

	/** Creates a new token of the same class with the given values. */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
