package eu.galriro.check.framework.core.option;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Objects;

import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * The different types of options that a tool checker might accept.
 */
public enum EToolCheckOptionType {

	/** This is a {@link Boolean}. */
	BOOLEAN(Boolean.class),
	/** This is a {@link List} of {@link String}. */
	STRING_LIST(List.class),
	/** This is a {@link String}. */
	STRING(String.class),
	/** This is an {@link Integer}. */
	INTEGER(Integer.class),
	/** This is a {@link String}. The importer converts \n to a newline. */
	MULTILINE_STRING(String.class),
	/** This is a {@link JsonNode}. */
	JSON(JsonNode.class),
	/** This is a {@link List} of {@link Double}. */
	DOUBLE_LIST(List.class);

	private final String typeName;

	EToolCheckOptionType(Class<?> clazz) {
		// STRING_LIST and DOUBLE_LIST both report "List", so the type name alone cannot tell them
		// apart.
		typeName = clazz.getSimpleName();
	}

	/**
	 * Returns the simple name of the java class corresponding to this type.
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Maps a Java object to one of the supported types. Raises an AssertionError for unsupported types.
	 */
	public static EToolCheckOptionType fromType(Object value) {
		return switch (value) {
			case Boolean ignored -> BOOLEAN;
			case Integer ignored -> INTEGER;
			case String ignored -> STRING;
			case JsonNode ignored -> JSON;
			// Lists are told apart by their first non-null element, since the element type is
			// erased at runtime.
			case List<?> list -> fromList(list);
			// Any other value, including a Double outside a list, fails here; a null value fails
			// the switch with a NullPointerException before reaching this.
			default -> CCSMAssert.fail("Unsupported type " + value.getClass().getSimpleName());
		};
	}

	/**
	 * Maps a Java list to one of the supported types by inspecting the type of the first non-null entry.
	 *
	 * @param listValue The list
	 * @return {@link #DOUBLE_LIST} if the first non-null entry is a {@link Double}; {@link #STRING_LIST} otherwise,
	 * also if the list has no non-null entry.
	 */
	private static EToolCheckOptionType fromList(List<?> listValue) {
		// An empty or all-null list gives STRING_LIST; a mixed list is typed only by its first
		// non-null element, e.g. [null, 1.5, "a"] gives DOUBLE_LIST.
		return listValue.stream().filter(Objects::nonNull).findFirst().map(element -> {
			if (element instanceof Double) {
				return DOUBLE_LIST;
			} else {
				return STRING_LIST;
			}
		}).orElse(STRING_LIST);
	}
}
