/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package com.teamscale.wia;

import java.io.Serializable;
import java.util.Locale;

import org.conqat.lib.commons.uniformpath.UniformPath;

/** The id of a work item. */
public class TeamscaleIssueId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	/** Constructor. */
	public TeamscaleIssueId(String id) {
		this.id = id;
	}

	/** Returns the uniform path of the work item of this id and type. */
	public UniformPath computeUniformPath(EWorkItemType type) {
		return new UniformPath(type.name().toLowerCase(Locale.ROOT) + "/" + id);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TeamscaleIssueId issueId && id.equals(issueId.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
