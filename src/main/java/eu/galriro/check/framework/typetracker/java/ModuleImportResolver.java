package eu.galriro.check.framework.typetracker.java;

import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableMap;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A resolver that resolves all simple type names of classes that are imported via module import, in case they are
 * valid.
 */
class ModuleImportResolver implements TypeUsageResolver {

	private static final UnmodifiableMap<String, UnmodifiableMap<String, String>> MODULE_MAPPINGS = calculateModuleMappings();

	/** The running JDK's system modules, which give the module graph the catalogue lacks. */
	private static final ModuleFinder SYSTEM_MODULES = ModuleFinder.ofSystem();

	private static UnmodifiableMap<String, UnmodifiableMap<String, String>> calculateModuleMappings() {
		Map<String, UnmodifiableMap<String, String>> moduleMappings = new HashMap<>();
		for (Map.Entry<String, UnmodifiableSet<String>> module : JavaPlatformModules.MODULE_TO_IMPORTS.entrySet()) {
			// A simple name that occurs twice within a module is marked with null so it can be
			// removed afterwards as ambiguous.
			Map<String, @Nullable String> mappings = new HashMap<>();
			for (String someImport : module.getValue()) {
				// we are only interested in top-level types, nested classes get ignored
				if (someImport.contains("$")) {
					continue;
				}
				Pair<String, String> packageAndSimpleClassName = StringUtils.splitAtLast(someImport, '.');
				if (mappings.containsKey(packageAndSimpleClassName.getSecond())) {
					mappings.put(packageAndSimpleClassName.getSecond(), null);
				} else {
					mappings.put(packageAndSimpleClassName.getSecond(), someImport);
				}
			}
			// removes all entries that had duplicate simple class names, e.g., there are at least two X.Y.Foo and
            // X.Z.Foo in this module
			mappings.entrySet().removeIf(e -> e.getValue() == null);
			moduleMappings.put(module.getKey(), CollectionUtils.asUnmodifiable(mappings));
		}
		return CollectionUtils.asUnmodifiable(moduleMappings);
	}

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		// For "Map.Entry" the module lookup uses "Map" and re-appends ".Entry" to the result.
		String firstTypeNamePart = typeName;
		String restTypeNamePart = "";

		// If typeName is qualified, e.g.,
		// InnerClass.Nested, then we have to search for the prefix InnerClass and then append .Nested at the end again.
		int index = typeName.indexOf(".");
		if (index != -1) {
			firstTypeNamePart = typeName.substring(0, index);
			restTypeNamePart = typeName.substring(index);
		}

		// The imported modules come first, then those they require transitively; with several
		// matches the first found wins.
		for (String importedModule : withTransitivelyRequiredModules(importInformation.getModuleImports())) {
			UnmodifiableMap<String, String> moduleMapping = MODULE_MAPPINGS.get(importedModule);
			// modules that are not JDK platform modules are unknown
			if (moduleMapping == null) {
				continue;
			}
			String possibleClass = moduleMapping.get(firstTypeNamePart);
			if (possibleClass != null) {
				return new TypeUsageResolutionResult.Accurate(possibleClass + restTypeNamePart);
			}
		}

		return new TypeUsageResolutionResult.NotFound();
	}

	/**
	 * Returns the modules and all modules they require transitively, e.g. every module of the aggregator
	 * {@code java.se}. The catalogue holds no module graph, so the running JDK's system modules give it.
	 */
	private static Set<String> withTransitivelyRequiredModules(Set<String> modules) {
		Set<String> result = new LinkedHashSet<>();
		Deque<String> pending = new ArrayDeque<>(modules);
		while (!pending.isEmpty()) {
			String module = pending.removeFirst();
			if (result.add(module)) {
				SYSTEM_MODULES.find(module).ifPresent(reference -> reference.descriptor().requires().stream()
						.filter(requires -> requires.modifiers().contains(ModuleDescriptor.Requires.Modifier.TRANSITIVE))
						.forEach(requires -> pending.addLast(requires.name())));
			}
		}
		return result;
	}

}
