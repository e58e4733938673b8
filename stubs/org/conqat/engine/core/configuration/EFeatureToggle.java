/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.engine.core.configuration;

import java.util.Arrays;
import java.util.Optional;

/** Feature toggles. No toggle is known to this code, so toggled features are switched by system properties. */
public enum EFeatureToggle {
	;

	/** Returns the toggle of the id. */
	public static Optional<EFeatureToggle> findById(String id) {
		return Arrays.stream(values()).filter(toggle -> toggle.name().equals(id)).findFirst();
	}

	/** Returns whether the toggle is switched on by the system property of its name. */
	public boolean isEnabled() {
		return Boolean.getBoolean(name());
	}
}
