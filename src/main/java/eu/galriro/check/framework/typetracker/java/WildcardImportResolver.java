package eu.galriro.check.framework.typetracker.java;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableMap;
import org.conqat.lib.commons.collections.UnmodifiableNavigableSet;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.collections.UnmodifiableSortedSet;
import org.conqat.lib.commons.string.StringUtils;

/** This class computes the full qualified name for an unprocessed type usage using the wildcard imports. */
public class WildcardImportResolver implements TypeUsageResolver {

	// Maps each possible wildcard import (a package or an outer type) to the simple type names it makes visible
	private static final UnmodifiableMap<String, UnmodifiableSet<String>> WILDCARD_IMPORT_TO_TYPES = calculateWildcardImportToTypes();
	private static final UnmodifiableNavigableSet<String> PACKAGES = calculatePackages();

	/**
	 * Example: "java.util.Map$Entry" registers "Map$Entry" under "java.util" and "Entry" under
	 * "java.util.Map".
	 */
	private static UnmodifiableMap<String, UnmodifiableSet<String>> calculateWildcardImportToTypes() {
		Map<String, Set<String>> wildcardImportToTypes = new HashMap<>();
		for (String someImport : JavaPlatformModules.MODULE_TO_IMPORTS.values().stream().flatMap(Collection::stream)
				.toList()) {

			// the wildcard import is everything before the last "."
			// the remaining part is the type name, which may still contain nested types separated by "$"

			Pair<String, String> packageNameAndRest = StringUtils.splitAtLast(someImport, '.');

			StringBuilder packageName = new StringBuilder(packageNameAndRest.getFirst());
			String typeNameWithInnerTypes = packageNameAndRest.getSecond();
			wildcardImportToTypes.computeIfAbsent(packageName.toString(), s -> new HashSet<>())
					.add(typeNameWithInnerTypes);

			// for nested types, each enclosing type is registered as a further wildcard import
			// that makes the remaining inner types visible
			while (typeNameWithInnerTypes.contains("$")) {
				// Each pass moves one enclosing type from the type part into the key, so the loop
				// ends once no "$" remains.
				packageNameAndRest = StringUtils.splitAtFirst(typeNameWithInnerTypes, '$');
				packageName.append('.');
				packageName.append(packageNameAndRest.getFirst());
				typeNameWithInnerTypes = packageNameAndRest.getSecond();

				wildcardImportToTypes.computeIfAbsent(packageName.toString(), s -> new HashSet<>())
						.add(typeNameWithInnerTypes);
			}
		}

		return CollectionUtils
				.asUnmodifiable(CollectionUtils.transformMapValues(wildcardImportToTypes, CollectionUtils::asUnmodifiable));
	}

	/**
	 * Splitting at the last "." keeps nested type names out, so "java.util.Map$Entry" contributes
	 * only "java.util".
	 */
	private static UnmodifiableNavigableSet<String> calculatePackages() {
		NavigableSet<String> packages = new TreeSet<>();
		for (Map.Entry<String, UnmodifiableSet<String>> module : JavaPlatformModules.MODULE_TO_IMPORTS
				.entrySet()) {
			for (String someImport : module.getValue()) {
				Pair<String, String> packageNameAndRest = StringUtils.splitAtLast(someImport, '.');
				String packageName = packageNameAndRest.getFirst();
				packages.add(packageName);
			}
		}
		return CollectionUtils.asUnmodifiable(packages);
	}

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		Set<String> possibleImports = new HashSet<>();
		for (String wildcardImport : importInformation.getWildcardImports()) {
			Set<String> wildcardImportedTypes = WILDCARD_IMPORT_TO_TYPES.get(wildcardImport);
			if (wildcardImportedTypes == null) {
				// The contents of an import outside the platform table are unknown, so the type
				// may live there and becomes a candidate; a dotted name is qualified already.
				if (!typeName.contains(".")) {
					possibleImports.add(wildcardImport + "." + typeName);
				}
				continue;
			}

			// we now iterate over all types that were imported by the wildcard import and check whether the type name
			// we are looking for is among those. In this case, we have found a match
			for (String wildcardImportedType : wildcardImportedTypes) {
				// Nested types are stored with "$" but written with ".", so "Map.Entry" matches
				// "Map$Entry"; the first match wins over any candidates collected so far.
				if (wildcardImportedType.replace('$', '.').equals(typeName)) {
					// the type is directly imported and matches
					// since an exact match exists, it takes priority over the rest even if other possible matches exist
					return new TypeUsageResolutionResult.Accurate(wildcardImport + "." + typeName);
				}
			}
		}

		// Imports from the table that lack the type add no candidates, and Inaccurate must not be
		// empty.
		if (possibleImports.isEmpty()) {
			return new TypeUsageResolutionResult.NotFound();
		}
		return new TypeUsageResolutionResult.Inaccurate(possibleImports);
	}

	public static UnmodifiableSortedSet<String> getSubpackages(String packageName) {
		// '/' directly follows '.' in character order, so the range covers every name starting
		// with packageName + ".", including deeper subpackages.
		return CollectionUtils.asUnmodifiable(PACKAGES.subSet(packageName + ".", packageName + "/"));
	}

	/**
	 * Keys also include outer types, so an outer type's name yields its nested types. A package
	 * outside the platform table yields an empty set.
	 */
	public static UnmodifiableSet<String> getTypesInPackage(String packageName) {
		return CollectionUtils
				.asUnmodifiable(WILDCARD_IMPORT_TO_TYPES.getOrDefault(packageName, CollectionUtils.emptySet()));
	}
}
