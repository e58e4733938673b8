package eu.galriro.check.framework.typetracker.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableMap;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Specifies which import statements are in a file.
 *
 * @param packageName      may be null if there was no package name (i.e., if the default package is used)
 * @param typeImports      maps specific type names to the corresponding imports, e.g., "List" to "java.util.List"
 * @param wildcardImports  imports of the form "foo.bar.*" result in "foo.bar" being added to this set
 * @param moduleImports    which modules are imported
 * @param staticImports    remember all single static imports
 */
public final class ImportInformation {

	private final @Nullable String packageName;

	private final UnmodifiableMap<String, String> typeImports;

	private final UnmodifiableSet<String> wildcardImports;

	private final UnmodifiableSet<String> moduleImports;

	private final UnmodifiableSet<String> staticImports;

	@VisibleForTesting
	ImportInformation(@Nullable String packageName, Map<String, String> typeImports, Set<String> wildcardImports,
					  Set<String> moduleImports, Set<String> staticImports) {
		this.packageName = packageName;
		// Copies are taken so later changes to the caller's collections are not seen; Map.copyOf
		// and Set.copyOf reject null keys, values and elements.
		this.typeImports = CollectionUtils.asUnmodifiable(Map.copyOf(typeImports));
		this.wildcardImports = CollectionUtils.asUnmodifiable(Set.copyOf(wildcardImports));
		this.moduleImports = CollectionUtils.asUnmodifiable(Set.copyOf(moduleImports));
		this.staticImports = CollectionUtils.asUnmodifiable(Set.copyOf(staticImports));
	}

	/**
	 * Creates a new instance of ImportInformation by determining information from the given file that was parsed into
	 * the given root entity. If the file contents change or are reparsed, a new instance needs to be created.
	 */
	public ImportInformation(ShallowEntity root) {
		Map<String, String> typeImports = new HashMap<>();
		Set<String> wildcardImports = new HashSet<>();
		// java.lang is implicitly visible in every Java file, so it is treated like a wildcard
		// import.
		wildcardImports.add("java.lang");
		Set<String> moduleImports = new HashSet<>();
		Set<String> staticImports = new HashSet<>();

		@Nullable
		String packageName = LanguageFeatureParser.JAVA.getPackageName(root.getChildren()).orElse(null);

		List<ShallowEntity> importEntities = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				List.of(root), EnumSet.of(EShallowEntityType.META),
				Set.of("import", "static import", "module import"));

		for (ShallowEntity entity : importEntities) {
			// Static imports are checked first because their tokens carry STATIC whatever subtype
			// the entity has; they never enter the type or wildcard maps.
			if (TokenStreamUtils.firstTokenMatching(entity.ownStartTokens(), ETokenType.STATIC) != -1) {
				staticImports.add(entity.getName());
			} else if ("module import".equals(entity.getSubtype())) {
				moduleImports.add(entity.getName());
			} else {
				String importIdentifier = entity.getName();
				// Splits at the last dot, so "java.util.Map.Entry" maps simple name "Entry" to the
				// full import and "java.util.*" yields package "java.util".
				Pair<String, String> packageAndImportedName = StringUtils.splitAtLast(importIdentifier, '.');
				if (packageAndImportedName.getSecond().equals("*")) {
					wildcardImports.add(packageAndImportedName.getFirst());
				} else {
					// A later import of the same simple name overwrites an earlier one.
					typeImports.put(packageAndImportedName.getSecond(), importIdentifier);
				}
			}
		}

		this.packageName = packageName;
		this.typeImports = CollectionUtils.asUnmodifiable(Map.copyOf(typeImports));
		this.wildcardImports = CollectionUtils.asUnmodifiable(Set.copyOf(wildcardImports));
		this.moduleImports = CollectionUtils.asUnmodifiable(Set.copyOf(moduleImports));
		this.staticImports = CollectionUtils.asUnmodifiable(Set.copyOf(staticImports));
	}

	public @Nullable String getPackageName() {
		return packageName;
	}

	public UnmodifiableMap<String, String> getTypeImports() {
		return typeImports;
	}

	public UnmodifiableSet<String> getWildcardImports() {
		return wildcardImports;
	}

	public UnmodifiableSet<String> getModuleImports() {
		return moduleImports;
	}

	public UnmodifiableSet<String> getStaticImports() {
		return staticImports;
	}

	@Override
	public boolean equals(Object o) {
		// Equality covers all five parts, so two files with identical package and imports compare
		// equal.
		return o instanceof ImportInformation that &&
				(Objects.equals(packageName, that.packageName) &&
						Objects.equals(typeImports, that.typeImports) &&
						Objects.equals(wildcardImports, that.wildcardImports) &&
						Objects.equals(moduleImports, that.moduleImports) &&
						Objects.equals(staticImports, that.staticImports));
	}

	@Override
	public int hashCode() {
		return Objects.hash(packageName, typeImports, wildcardImports, moduleImports, staticImports);
	}

	@Override
	public String toString() {
		return "ImportInformation[" +
				"packageName=" + packageName + ", " +
				"typeImports=" + typeImports + ", " +
				"wildcardImports=" + wildcardImports + ", " +
				"moduleImports=" + moduleImports + ", " +
				"staticImports=" + staticImports + ']';
	}

}
