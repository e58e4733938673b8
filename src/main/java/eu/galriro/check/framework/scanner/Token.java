package eu.galriro.check.framework.scanner;

import java.io.Serializable;

/**
 * Base class of all tokens. Tokens compare by identity.
 */
public abstract class Token implements IToken, Serializable {

	private static final long serialVersionUID = 1L;

	/** The type. */
	protected final ETokenType type;

	/** The 0-based start offset. */
	protected final int offset;

	/** The 0-based line number. */
	protected final int lineNumber;

	/** The raw text. */
	protected final String text;

	/** The origin id. */
	protected final String originId;

	/** Constructor. */
	protected Token(ETokenType type, long offset, int lineNumber, String text, String originId) {
		this.type = type;
		// The offset is stored as int, so callers must pass a long that fits in int.
		this.offset = (int) offset;
		this.lineNumber = lineNumber;
		this.text = text;
		this.originId = originId;
	}

	@Override
	public ETokenType getType() {
		return type;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getEndOffset() {
		// The end offset is inclusive. For example, "abc" at offset 10 ends at 12, and an empty
		// text gives offset - 1.
		return offset + text.length() - 1;
	}

	@Override
	public String getOriginId() {
		return originId;
	}

	@Override
	public abstract ELanguage getLanguage();

	@Override
	public String toString() {
		// The line is shown 1-based, while the field is 0-based.
		return type + " '" + text + "' (" + originId + ":" + (lineNumber + 1) + ", offset " + offset + ")";
	}
}
