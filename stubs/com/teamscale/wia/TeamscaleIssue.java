/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package com.teamscale.wia;

import java.io.Serializable;

/** A work item. */
public class TeamscaleIssue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final TeamscaleIssueId id;

	/** Constructor. */
	public TeamscaleIssue(TeamscaleIssueId id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
