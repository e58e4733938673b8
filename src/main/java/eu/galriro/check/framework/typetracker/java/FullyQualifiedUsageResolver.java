package eu.galriro.check.framework.typetracker.java;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;

/**
 * Checks for types that are fully qualified in their usage. This is achieved by
 * looking up a precalculated set of known fully qualified types of the JDK
 * platform modules.
 */
class FullyQualifiedUsageResolver implements TypeUsageResolver {

	private static final UnmodifiableSet<String> KNOWN_FULLY_QUALIFIED = calculateKnownFullyQualified();

	/**
	 * Nested types are stored with '$' turned into '.', so "java.util.Map$Entry" becomes
	 * "java.util.Map.Entry" and matches how source code writes it.
	 */
	private static UnmodifiableSet<String> calculateKnownFullyQualified() {
		Set<String> knownFullyQualified = new HashSet<>();
		for (Map.Entry<String, UnmodifiableSet<String>> module : JavaPlatformModules.MODULE_TO_IMPORTS.entrySet()) {
			for (String someImport : module.getValue()) {
				knownFullyQualified.add(someImport.replace('$', '.'));
			}
		}
		return CollectionUtils.asUnmodifiable(knownFullyQualified);
	}

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		// A name without a dot can never be a fully qualified usage, so other resolvers must
		// handle it.
		if (typeName.contains(".")) {
			if (KNOWN_FULLY_QUALIFIED.contains(typeName)) {
				return new TypeUsageResolutionResult.Accurate(typeName);
			} else {
				// Dotted names not in the JDK set may still be qualified project types or a
				// variable access, so they are kept as a single unconfirmed candidate.
				return new TypeUsageResolutionResult.Inaccurate(Set.of(typeName));
			}
		} else {
			return new TypeUsageResolutionResult.NotFound();
		}
	}

}
