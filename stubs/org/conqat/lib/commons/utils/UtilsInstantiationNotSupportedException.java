/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.utils;

/** Thrown by the private constructors of utility classes. */
public class UtilsInstantiationNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		super("Utility classes must not be instantiated");
	}
}
