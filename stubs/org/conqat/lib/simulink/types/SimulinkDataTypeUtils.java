// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.types;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for Simulink data type names. */
public final class SimulinkDataTypeUtils {

	/** The built-in types by increasing range. */
	private static final List<String> TYPES_BY_RANGE = List.of("boolean", "int8", "uint8", "int16", "uint16", "int32",
			"uint32", "int64", "uint64", "single", "double");

	/** Matches fixdt(signed, word length[, fraction length]). */
	private static final Pattern FIXDT_PATTERN = Pattern
			.compile("fixdt\\(\\s*(\\w+)\\s*,\\s*(\\d+)\\s*(?:,\\s*(-?\\d+)\\s*)?\\)");

	/**
	 * Returns the type with the largest range; types unknown to the ranking count as smallest (ties by name).
	 */
	public static String selectDataTypeWithLargestRange(Set<String> dataTypes) {
		return dataTypes.stream().max(Comparator.comparingInt((String type) -> TYPES_BY_RANGE.indexOf(type))
				.thenComparing(Comparator.reverseOrder())).orElse(null);
	}

	/**
	 * Maps a fixed-point type to a built-in type: <code>fixdt(s,w,0)</code> with w of 8, 16, 32 or 64 becomes
	 * <code>int</code>/<code>uint</code> plus w. Others become "double" if approximating, else stay as given.
	 */
	public static String getRealDataTypeOfFixedDataType(String fixedDataType, boolean approximate) {
		Matcher matcher = FIXDT_PATTERN.matcher(fixedDataType.trim());
		if (matcher.matches() && (matcher.group(3) == null || Integer.parseInt(matcher.group(3)) == 0)
				&& Set.of("8", "16", "32", "64").contains(matcher.group(2))) {
			boolean signed = !Set.of("0", "false").contains(matcher.group(1));
			return (signed ? "int" : "uint") + matcher.group(2);
		}
		if (approximate) {
			return "double";
		}
		return fixedDataType;
	}

	/**
	 * Normalizes a block's data type parameter: null for null, blank or inherited types; fixed-point types are mapped
	 * by {@link #getRealDataTypeOfFixedDataType(String, boolean)}; others are trimmed.
	 */
	public static String normalizeDataType(String dataType) {
		if (dataType == null || dataType.isBlank() || dataType.trim().startsWith("Inherit")) {
			return null;
		}
		if (dataType.trim().startsWith("fixdt")) {
			return getRealDataTypeOfFixedDataType(dataType, true);
		}
		return dataType.trim();
	}

	private SimulinkDataTypeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
