package eu.galriro.check.framework.util.cpp;

import static java.util.Map.entry;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for binary size check.
 */
public final class BinarySizeCheckUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the JVM flag used to specify additional types sizes for type size definitions not known by default.
	 * The value is a semicolon separated list of type-to-size mappings, where a mapping is a pair of type name and
	 * size separated by the "->" arrow. Example: `com.teamscale.experimental.type-to-size.additional=bool->1;int64_t->8;size_t->8`
	 */
	@VisibleForTesting
	static final String ADDITIONAL_TYPE_SIZE_JVM_FLAG_NAME = "com.teamscale.experimental.type-to-size.additional";

	/** The regex pattern to extract the type name and size from the JVM flag value. */
	private static final Pattern TYPE_TO_SIZE_FROM_JVM_FLAG_PATTERN = Pattern.compile("->");

	/**
	 * The special value for the size of an architecture-dependent data type. If the size for a type is defined as this
	 * constant, this indicates that the actual size in bytes is dependent on the architecture. In all cases where we
	 * know that the corresponding type has the size of the architecture-dependent size, we must provide the actual
	 * (potentially user-defined) size.
	 */
	private static final int FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER = -1;
	/**
	 * Word size used by the single-argument overload, so "long", "size_t" and pointers are 8 by
	 * default.
	 */
	private static final int DEFAULT_ARCHITECTURE_WORD_SIZE_BYTES = 8;

	/**
	 * Default sizes of common primitive data types. The primitive data types "long" and "long int" have the
	 * architecture-dependent size.
	 */
	private static final Map<String, Integer> PRIMITIVE_TYPE_BYTE_SIZE = Map.<String, Integer>ofEntries(
			 entry("char", 1),
			 entry("short", 2),
			 entry("short int", 2),
			 entry("int", 4),
			 entry("float", 4),
			 entry("double", 8),
			 entry("long", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER),
			 entry("long int", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER),
			 entry("long long", 8),
			 entry("long long int", 8),
			 entry("long double", 16)
	);

	/** Map from data type to its memory size in bytes for 64bit architectures. */
	private static final Map<String, Integer> TYPE_TO_BYTE_SIZE = new HashMap<>();

	static {
		// Later puts replace earlier ones. Flag entries are added last, so they override every
		// default size.
		addSizesForPrimitiveTypes();
		addSizesForFixedWidthTypes();

		// Other types.
		TYPE_TO_BYTE_SIZE.put("bool", 1);
		TYPE_TO_BYTE_SIZE.put("unsigned", 4);
		TYPE_TO_BYTE_SIZE.put("signed", 4);
		TYPE_TO_BYTE_SIZE.put("void", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);

		TYPE_TO_BYTE_SIZE.put("size_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);

		addSizesFromJvmFlag();
	}

	/**
	 * Tries to determine the size of a given type. To do so, this method performs the following steps:
	 * <ol>
	 *     <li>Remove {@code std::} prefix</li>
	 *     <li>Remove {@code []} suffix (represents that the given type is a C-style array)</li>
	 *     <li>
	 *         If the suffix {@code *} is present, we directly return the architecture dependent size
	 *         ({@link #DEFAULT_ARCHITECTURE_WORD_SIZE_BYTES}).
	 *     </li>
	 *     <li>
	 *         Lookup sizes from internal map. If sizes are defined by {@link #FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER},
	 *         we replace them by {@link #DEFAULT_ARCHITECTURE_WORD_SIZE_BYTES}.
	 *     </li>
	 *     <li>If we found a result, we return that result or nothing otherwise.</li>
	 * </ol>
	 */
	public static Optional<Integer> determineSizeOfType(String typeName) {
		return determineSizeOfType(typeName, DEFAULT_ARCHITECTURE_WORD_SIZE_BYTES);
	}

	/**
	 * @see #determineSizeOfType(String)
	 */
	public static Optional<Integer> determineSizeOfType(String typeName, int architectureWordSizeInBytes) {
		// Only one leading "std::" and one trailing "[]" are removed. The lookup is exact, so
		// qualifiers such as "const" or extra spaces make the type unknown.
		String simplifiedTypeName = StringUtils.stripPrefix(typeName, "std::");
		simplifiedTypeName = StringUtils.stripSuffix(simplifiedTypeName, "[]");

		// Runs after the "[]" strip, so "int*[]" also takes the pointer path. Any pointer counts
		// as one word and is never looked up in the map.
		if (simplifiedTypeName.endsWith("*")) {
			return Optional.of(architectureWordSizeInBytes);
		}

		Integer result = TYPE_TO_BYTE_SIZE.get(simplifiedTypeName);
		if (result == null) {
			// Logs the name as passed in, before any stripping.
			LOGGER.debug("Could not determine size of type {}", typeName);
		} else if (result == FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER) {
			result = architectureWordSizeInBytes;
		}

		return Optional.ofNullable(result);
	}

	/**
	 * Calculates the padding for a given memory offset and alignment.
	 *
	 * @param memoryOffset
	 *            in bytes
	 * @param alignment
	 *            of the following member
	 *
	 * @return the number of padding bytes
	 */
	public static int calculatePadding(int memoryOffset, int alignment) {
		// Example: offset 5, alignment 4 gives overshoot 1 and padding 3. An alignment of 0 throws
		// ArithmeticException. A negative offset gives a remainder of zero or less, so the result
		// is 0.
		int overshoot = memoryOffset % alignment;
		if (overshoot > 0)
			return alignment - overshoot;

		return 0;
	}

	/**
	 * Adds sizes for primitive type and their variations with "signed" and "unsigned" prefixes.
	 */
	private static void addSizesForPrimitiveTypes() {
		for (Map.Entry<String, Integer> typeToByteSize : PRIMITIVE_TYPE_BYTE_SIZE.entrySet()) {
			String type = typeToByteSize.getKey();
			int size = typeToByteSize.getValue();
			TYPE_TO_BYTE_SIZE.put(type, size);
			// The prefixed variants share the base size, so "unsigned long" also keeps the
			// placeholder.
			TYPE_TO_BYTE_SIZE.put("signed " + type, size);
			TYPE_TO_BYTE_SIZE.put("unsigned " + type, size);
		}
	}

	/**
	 * Adds sizes of fixed-width integer types and their variations with two leading underscores to the type to size
	 * map.
	 */
	private static void addSizesForFixedWidthTypes() {
		TYPE_TO_BYTE_SIZE.putAll(
				createVariationsOfFixedWidthTypes("int", 1, 2, 4, 8));
		TYPE_TO_BYTE_SIZE.putAll(
				createVariationsOfFixedWidthTypes("int_fast", 1, 2, 4, 8));
		TYPE_TO_BYTE_SIZE.putAll(
				createVariationsOfFixedWidthTypes("int_least", 1, 2, 4, 8));

		TYPE_TO_BYTE_SIZE.putAll(
				createVariationsOfFixedWidthTypes("uint", 1, 2, 4, 8, 16));
		TYPE_TO_BYTE_SIZE.putAll(
				createVariationsOfFixedWidthTypes("uint_fast", 1, 2, 4, 8));
		TYPE_TO_BYTE_SIZE.putAll(
				createVariationsOfFixedWidthTypes("uint_least", 1, 2, 4, 8));

		// These follow the word size rather than a fixed width, so they store the placeholder.
		TYPE_TO_BYTE_SIZE.put("intmax_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
		TYPE_TO_BYTE_SIZE.put("intptr_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
		TYPE_TO_BYTE_SIZE.put("uintmax_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);
		TYPE_TO_BYTE_SIZE.put("uintptr_t", FILL_ARCHITECTURE_WORD_SIZE_PLACEHOLDER);

		TYPE_TO_BYTE_SIZE.putAll(
				createVariationsOfFixedWidthTypes("char", 1, 2, 4));
	}

	/**
	 * Creates variations of the given {@code type} with the given {@code sizesInBytes} and adds them to a new map
	 * (with and without leading underscores, respectively).
	 * <ul>
	 *     <li>{@code size_t} type is a typedef for a <em>fundamental</em> unsigned integer type</li>
	 *     <li>
	 *         {@code uint64_t} is a <em>typedef-name</em> for an <em>implementation-defined</em> unsigned integer type
	 *         of width exactly 64 bits, two's complement
	 *     </li>
	 * </ul>
	 *
	 * @param type name of type to create variations for (e.g. {@code int}).
	 * @param sizesInBytes sizes of the types in bytes.
	 *
	 * @return a new map with the created variations of the given {@code type}.
	 */
	private static Map<String, Integer> createVariationsOfFixedWidthTypes(String type, int... sizesInBytes) {
		Map<String, Integer> variations = new HashMap<>();

		for (int sizeInBytes : sizesInBytes) {
			// e.g. {@code uint64_t} with size exactly 8 bytes.
			String typeNameWithSizeSuffix = type + (8 * sizeInBytes) + "_t";

			// e.g. uint64_t, __uint64_t
			variations.put(typeNameWithSizeSuffix, sizeInBytes);
			variations.put("__" + typeNameWithSizeSuffix, sizeInBytes);
		}

		return variations;
	}

	/**
	 * Adds the additional type sizes defined in the JVM flag {@link #ADDITIONAL_TYPE_SIZE_JVM_FLAG_NAME}.
	 */
	private static void addSizesFromJvmFlag() {
		String additionalTypeSizesJvmFlagValue = System.getProperty(ADDITIONAL_TYPE_SIZE_JVM_FLAG_NAME);
		if (additionalTypeSizesJvmFlagValue == null) {
			return;
		}
		// String.split drops trailing empty parts. An empty segment between two separators, or an
		// empty flag value, reaches the length check and is logged as unparsable.
		String[] additionalTypeSizeDefinitions = additionalTypeSizesJvmFlagValue.split(";");
		for (String additionalTypeSizeDefinition : additionalTypeSizeDefinitions) {
			// "a->1->2" splits into three parts and "bool->" into one, so both are skipped with a
			// warning.
			String[] nameAndSize = TYPE_TO_SIZE_FROM_JVM_FLAG_PATTERN.split(additionalTypeSizeDefinition);
			if (nameAndSize.length != 2) {
				LOGGER.warn("Could not parse additional type size definition: {}", additionalTypeSizeDefinition);
				continue;
			}
			// Whitespace around the name and the size is allowed.
			String name = nameAndSize[0].trim();
			// A non-numeric size is skipped with a warning like an entry of the wrong shape.
			int sizeInBytes;
			try {
				sizeInBytes = Integer.parseInt(nameAndSize[1].trim());
			} catch (NumberFormatException e) {
				LOGGER.warn("Could not parse additional type size definition: {}", additionalTypeSizeDefinition);
				continue;
			}
			TYPE_TO_BYTE_SIZE.put(name, sizeInBytes);
		}
	}

	/**
	 * @return whether the given type is a supported type.
	 */
	public static boolean isSupportedType(String type) {
		// Exact key lookup with no stripping of "std::" or "[]". Placeholder entries count as
		// supported.
		return TYPE_TO_BYTE_SIZE.containsKey(type);
	}

	private BinarySizeCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
