package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for loading {@link CheckMapping}s
 */
public final class CheckMappingUtils {

	/**
	 * Looked up through the class loader of each check class, so one file can exist per classpath
	 * entry.
	 */
	private static final String META_INF_MAPPINGS_LOCATION = "META-INF/check-mappings.tsv";

	/** Cache for all check enablements */
	private static final Map<String, Map<String, CheckMapping>> CHECK_ENABLEMENT_CACHE =
			new HashMap<>();

	/**
	 * Loads the enablement configuration for a check class. Either takes it from the
	 * "check-mappings.tsv" (for internal checks), or from the annotation parameters (for customized
	 * checks).
	 *
	 * @return The enablement configuration.
	 */
	public static CheckMapping loadRuleEnablementForClass(Class<?> checkClass,
			Check checkAnnotation) throws CheckException {
		// Internal checks must have an id and no annotation name, and custom checks the reverse. A
		// mapping that cannot be found is a CheckException in both branches.
		if (checkShouldHaveEntryInCheckMappings(checkClass)) {
			CCSMAssert.isFalse(checkAnnotation.id().isEmpty(), "Internal custom checks must have an ID.");
			CCSMAssert.isTrue(checkAnnotation.name().isEmpty(),
					"Internal custom checks must not " + "have a name set in the annotation. The"
							+ " name should be specified " + "in the check-mappings." + "tsv only!");
			Optional<CheckMapping> item = fromCheckMappingTsv(checkClass, checkAnnotation.id());
			return item.orElseThrow(() -> new CheckException(
					checkClass.getSimpleName() + " does not have an entry in check-mappings" + ".tsv!"));
		} else {
			CCSMAssert.isTrue(checkAnnotation.id().isEmpty(), "Custom checks must not have an ID.");
			CCSMAssert.isFalse(checkAnnotation.name().isEmpty(), "A custom check must have a name set.");
			Optional<CheckMapping> item = fromCheckAnnotation(checkAnnotation);
			return item.orElseThrow(() -> new CheckException(
					"No check mapping found for " + checkAnnotation.name() + "!"));
		}
	}

	/** Find a check mapping in the check-mappings.tsv file of the same class loader. */
	private static Optional<CheckMapping> fromCheckMappingTsv(Class<?> checkClass, String checkId) throws CheckException {
		try {
			// getResources returns every check-mappings.tsv visible to the loader, in the loader's
			// order. The first file that contains the id wins.
			List<URL> urls = Collections.list(checkClass.getClassLoader().getResources(META_INF_MAPPINGS_LOCATION));
			return findCheckMappingItem(urls, checkClass, checkId);
		} catch (IOException e) {
			throw new CheckException("Failed to read check-mappings.tsv", e);
		}
	}

	/** Only applies to custom checks. */
	private static Optional<CheckMapping> fromCheckAnnotation(Check checkAnnotation) {
		String groupName = checkAnnotation.groupName();
		String categoryName = checkAnnotation.categoryName();
		EFindingEnablement defaultEnablement = checkAnnotation.defaultEnablement();

		// A custom check without a group or category yields empty here, which the caller turns
		// into a CheckException.
		if (groupName.isEmpty() || categoryName.isEmpty()) {
			return Optional.empty();
		}

		String checkId = checkAnnotation.id();
		// Custom checks are asserted to have no id, so the name serves as the check id.
		if (checkId.isEmpty()) {
			checkId = checkAnnotation.name();
		}

		return Optional.of(new CheckMapping(checkId, checkAnnotation.name(),
				categoryName, groupName,
				defaultEnablement));
	}

	/**
	 * Checks from the internal packages (except the sample and mock framework test packages) must
	 * have an entry in the check-mappings.tsv file; all other checks are configured by their `@Check`
	 * annotation.
	 */
	public static boolean checkShouldHaveEntryInCheckMappings(Class<?> checkClass) {
		// && binds tighter than ||, which gives three alternatives. For example,
		// eu.galriro.check.sample.x is excluded. Only the exact com.teamscale.check.mockframeworktest
		// package is excluded, while its subpackages are included.
		String packageName = checkClass.getPackage().getName();
		return packageName.startsWith("eu.galriro.") &&
				!packageName.startsWith("eu.galriro.check.sample") ||
				packageName.startsWith("com.teamscale.check.") &&
						!packageName.equals("com.teamscale.check.mockframeworktest") ||
				packageName.startsWith("org.conqat.engine.abap.");
	}

	private static Optional<CheckMapping> findCheckMappingItem(List<URL> urls, Class<?> checkClass, String checkId) {
		// Files that lack the id give null and are dropped, so the search moves on to the next
		// file.
		return urls.stream().map(url -> findCheckMappingItem(url, checkClass, checkId))
				.filter(Objects::nonNull)
				.findFirst();
	}

	private static CheckMapping findCheckMappingItem(URL url, Class<?> checkClass, String checkId) {
		// Each file is parsed once, keyed by its URL string, and the whole map is kept. A missing
		// id returns null from get.
		return CHECK_ENABLEMENT_CACHE.computeIfAbsent(url.toExternalForm(), key -> {
			Resource mappings = Resource.of(checkClass, "/" + META_INF_MAPPINGS_LOCATION, url);
			return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappings);
		}).get(checkId);
	}

	private CheckMappingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
