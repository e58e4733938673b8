/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package com.teamscale.commons;

import java.io.File;
import java.util.Optional;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Locates files of the installation. This library has no installation folder, so no file is found. */
public final class TeamscaleInstallationUtils {

	private TeamscaleInstallationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the config file or folder of the name; always empty here. */
	public static Optional<File> locateConfigFile(String name) {
		return Optional.empty();
	}
}
