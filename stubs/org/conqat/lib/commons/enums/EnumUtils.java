/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.enums;

import java.util.Collection;
import java.util.EnumSet;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for enums. */
public final class EnumUtils {

	private EnumUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the constant of the exact name, or null if there is none. */
	public static <E extends Enum<E>> E valueOf(Class<E> enumClass, String name) {
		for (E constant : enumClass.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant of the name ignoring case, or null if there is none. */
	public static <E extends Enum<E>> E valueOfIgnoreCase(Class<E> enumClass, String name) {
		for (E constant : enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constants of the names, each trimmed; blank and unknown names are skipped. */
	public static <E extends Enum<E>> EnumSet<E> valuesOf(Class<E> enumClass, Collection<String> names) {
		EnumSet<E> result = EnumSet.noneOf(enumClass);
		for (String name : names) {
			E constant = valueOf(enumClass, name.trim());
			if (constant != null) {
				result.add(constant);
			}
		}
		return result;
	}
}
