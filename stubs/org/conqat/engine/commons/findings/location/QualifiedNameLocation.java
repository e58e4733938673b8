/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.engine.commons.findings.location;

import java.io.Serializable;

/** A location given by the qualified name of an element of a file. */
public class QualifiedNameLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String qualifiedName;

	private final String uniformPath;

	/** Constructor. */
	public QualifiedNameLocation(String qualifiedName, String uniformPath) {
		this.qualifiedName = qualifiedName;
		this.uniformPath = uniformPath;
	}

	/** Returns the location as text. */
	public String toLocationString() {
		return uniformPath + ":" + qualifiedName;
	}
}
