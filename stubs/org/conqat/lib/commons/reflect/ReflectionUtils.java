/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for reflection. */
public final class ReflectionUtils {

	private ReflectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the declared fields of the class, then those of each superclass below Object. */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
			fields.addAll(List.of(current.getDeclaredFields()));
		}
		return fields;
	}

	/** Returns the wrapper class of a primitive class, other classes unchanged. */
	public static Class<?> resolvePrimitiveClass(Class<?> type) {
		return ClassUtils.primitiveToWrapper(type);
	}
}
