/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.engine.commons.findings.location;

import java.io.Serializable;

/** The location of a whole work item. */
public class TeamscaleIssueLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uniformPath;

	private final String workItemId;

	/** Constructor. */
	public TeamscaleIssueLocation(String uniformPath, String workItemId) {
		this.uniformPath = uniformPath;
		this.workItemId = workItemId;
	}

	@Override
	public String toString() {
		return uniformPath + "#" + workItemId;
	}
}
