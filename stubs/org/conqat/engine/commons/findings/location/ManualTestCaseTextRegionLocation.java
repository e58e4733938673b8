/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.engine.commons.findings.location;

/** The location of a region in the test steps of a manual test case. */
public class ManualTestCaseTextRegionLocation extends TeamscaleIssueFieldLocation {

	private static final long serialVersionUID = 1L;

	private final int startStepIndex;

	private final boolean startStepAction;

	private final int endStepIndex;

	private final boolean endStepAction;

	private final String stepFieldName;

	/** Constructor. */
	public ManualTestCaseTextRegionLocation(String uniformPath, String workItemId, RawAndFieldSpecific startOffset,
			RawAndFieldSpecific endOffset, RawAndFieldSpecific startLine, RawAndFieldSpecific endLine,
			int startStepIndex, boolean startStepAction, int endStepIndex, boolean endStepAction, String fieldName,
			String stepFieldName) {
		super(uniformPath, workItemId, startOffset, endOffset, startLine, endLine, fieldName);
		this.startStepIndex = startStepIndex;
		this.startStepAction = startStepAction;
		this.endStepIndex = endStepIndex;
		this.endStepAction = endStepAction;
		this.stepFieldName = stepFieldName;
	}

	@Override
	public String toString() {
		return super.toString() + " steps " + startStepIndex + (startStepAction ? "A" : "E") + "-" + endStepIndex
				+ (endStepAction ? "A" : "E") + (stepFieldName == null ? "" : " " + stepFieldName);
	}
}
