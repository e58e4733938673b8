/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package com.teamscale.commons;

import java.io.File;
import java.util.Optional;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Locates files of the installation: its config folder is named by the system property {@value #CONFIG_DIR_PROPERTY}. */
public final class TeamscaleInstallationUtils {

	/** The system property that names the installation's config folder. */
	public static final String CONFIG_DIR_PROPERTY = "installation.config.dir";

	private TeamscaleInstallationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the file or folder of the name in the config folder; empty if it does not exist or no folder is set. */
	public static Optional<File> locateConfigFile(String name) {
		String configDirectory = System.getProperty(CONFIG_DIR_PROPERTY);
		if (configDirectory == null) {
			return Optional.empty();
		}
		return Optional.of(new File(configDirectory, name)).filter(File::exists);
	}
}
