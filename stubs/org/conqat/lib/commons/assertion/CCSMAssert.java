/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.assertion;

import java.util.function.Supplier;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Assertions that always throw an {@link AssertionError} on failure, independent of the -ea flag. */
public final class CCSMAssert {

	private CCSMAssert() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Fails if the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			fail(message);
		}
	}

	/** Fails if the condition is false; the message is built only on failure. */
	public static void isTrue(boolean condition, Supplier<String> message) {
		if (!condition) {
			fail(message.get());
		}
	}

	/** Fails if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Fails if the object is null. */
	public static void isNotNull(Object object) {
		isNotNull(object, "Reference must not be null");
	}

	/** Fails if the object is null. */
	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	/** Fails if the object is null; the message is built only on failure. */
	public static void isNotNull(Object object, Supplier<String> message) {
		isTrue(object != null, message);
	}

	/** Fails if the string is null or empty. */
	public static void isNotEmpty(String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Always fails. Generic so that it can stand where a value is expected. */
	public static <T> T fail(String message) {
		throw new AssertionError(message);
	}
}
