package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for ABAP checks. */
public final class AbapCheckUtils {

	/**
	 * Returns whether the given name is a variable (e.g. an internal table or a structure) that is
	 * visible at the given entity, according to the type resolution.
	 */
	public static boolean isVariable(String name, ShallowEntity entity, ITypeResolution typeResolution) {
		// The name is normalized by the ABAP rules before the lookup, so differently written names
		// that normalize alike find the same variable. No type info means not a visible variable.
		return typeResolution.getTypeLookup(entity)
				.getTypeInfo(LanguageFeatureParser.ABAP.normalizeVariable(name)) != null;
	}

	// Util class
	private AbapCheckUtils() {
		// Utility class: constructing it always throws, even through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
