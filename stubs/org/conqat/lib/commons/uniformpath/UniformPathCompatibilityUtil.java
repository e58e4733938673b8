/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.uniformpath;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Converts string paths into uniform paths. */
public final class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Converts the path. */
	public static UniformPath convert(String path) {
		return new UniformPath(path);
	}
}
