/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.engine.commons.findings.location;

/** The location of a region of one field of a work item. */
public class TeamscaleIssueFieldLocation extends TeamscaleIssueLocation {

	private static final long serialVersionUID = 1L;

	/** A value both raw (in the whole work item text) and relative to the field. */
	public record RawAndFieldSpecific(int raw, int fieldSpecific) implements java.io.Serializable {
	}

	private final RawAndFieldSpecific startOffset;

	private final RawAndFieldSpecific endOffset;

	private final RawAndFieldSpecific startLine;

	private final RawAndFieldSpecific endLine;

	private final String fieldName;

	/** Constructor. */
	public TeamscaleIssueFieldLocation(String uniformPath, String workItemId, RawAndFieldSpecific startOffset,
			RawAndFieldSpecific endOffset, RawAndFieldSpecific startLine, RawAndFieldSpecific endLine,
			String fieldName) {
		super(uniformPath, workItemId);
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.startLine = startLine;
		this.endLine = endLine;
		this.fieldName = fieldName;
	}

	@Override
	public String toString() {
		return super.toString() + " " + fieldName + " offsets " + startOffset + "-" + endOffset + " lines " + startLine
				+ "-" + endLine;
	}
}
