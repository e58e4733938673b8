/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.uniformpath;

import java.io.Serializable;

/** A normalized path of an element, compared by its text. */
public final class UniformPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	/** Constructor. */
	public UniformPath(String path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UniformPath uniformPath && path.equals(uniformPath.path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
