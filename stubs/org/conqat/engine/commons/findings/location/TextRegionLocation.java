/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.engine.commons.findings.location;

import java.io.Serializable;

/** A region of a text file, given by raw offsets and lines as the caller computed them. */
public class TextRegionLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uniformPath;

	private final int rawStartOffset;

	private final int rawEndOffset;

	private final int rawStartLine;

	private final int rawEndLine;

	/** Constructor. Values are stored as given. */
	public TextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		this.uniformPath = uniformPath;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the start offset. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the end offset. */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	@Override
	public String toString() {
		return uniformPath + ":" + rawStartLine + "-" + rawEndLine + " [" + rawStartOffset + "," + rawEndOffset + "]";
	}
}
