package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Tells which languages have a type tracker. Type information is supplied by the host through
 * {@link ITypeResolution}; this library holds no type tracker.
 */
public final class TypeTrackerFactory {

	/** Returns whether a type tracker exists for the language: never, as none is held. */
	public static boolean supportsLanguage(ELanguage language) {
		// Always false, so callers that need types must use the ITypeResolution supplied by the
		// host.
		return false;
	}

	private TypeTrackerFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
