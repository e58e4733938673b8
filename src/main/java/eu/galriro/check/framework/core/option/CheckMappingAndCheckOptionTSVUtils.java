package eu.galriro.check.framework.core.option;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.enums.EnumUtils;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for handling TSV files for check mappings and check options
 */
public final class CheckMappingAndCheckOptionTSVUtils {

	/** Separator between the enablement and the ID of the feature toggle it depends on. */
	private static final char ENABLEMENT_FEATURE_TOGGLE_SEPARATOR = '?';

	/** Separator between the enablement and the auto support marker. */
	private static final char ENABLEMENT_AUTO_SEPARATOR = '!';

	private static final Logger LOGGER = LogManager.getLogger();

	/** Writes the given check options, sorted and preceded by the header, to a TSV file. */
	public static void writeCheckOptionsToFile(Path path, List<ToolCheckOption> options) throws IOException {

		List<String> sortedTSVEntries = new ArrayList<>();
		sortedTSVEntries.add(ToolCheckOption.TSV_FILE_HEADER);

		sortedTSVEntries.addAll(options.stream().sorted(ToolCheckOption::compareTo)
				.map(CheckMappingAndCheckOptionTSVUtils::buildCheckOptionTSVEntry).toList());

		FileSystemUtils.writeLines(path, sortedTSVEntries, StandardCharsets.UTF_8);
	}

	/** Builds a TSV entry line for a {@link ToolCheckOption}. */
	private static String buildCheckOptionTSVEntry(ToolCheckOption option) {
		String defaultValue = "";
		if (option.getDefaultValue() != null) {
			defaultValue = option.getDefaultValue();
			if (option.type == EToolCheckOptionType.MULTILINE_STRING) {
				defaultValue = StringUtils.escapeChars(defaultValue, StringUtils.ESCAPE_NEWLINE);
			}
		}
		return option.checkId + "\t" + option.optionId + "\t" + option.getReadableName() + "\t"
				+ option.getDescription() + "\t" + option.type + "\t" + defaultValue;
	}

	/** Reads a TSV resource and maps each line with tabs to a {@link ToolCheckOption}. */
	public static Set<ToolCheckOption> readCheckOptionsFromTsv(Resource resource) {
		// A TreeSet ordered by fullQualifiedID silently keeps the first of two lines with the same
		// check and option ID and drops the later ones.
		Set<ToolCheckOption> checkOptions = new TreeSet<>();

		List<String> lines = resource.getLines();
		CCSMAssert.isTrue(
				lines.isEmpty() || lines.getFirst().equals(ToolCheckOption.TSV_FILE_HEADER),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// Only a header-only file is accepted with an empty list; the header row is dropped in
			// place, so the resource must return a mutable list and that list loses its first
			// element.
			lines.removeFirst();
		}

		for (String line : lines) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}
			ToolCheckOption toolCheckOption = buildCheckOptionFromLine(resource, line);
			checkOptions.add(toolCheckOption);
		}

		return checkOptions;
	}

	/**
	 * Reads a TSV resource and maps each line with tabs to a {@link ToolCheckOption} and groups them by
	 * their check ID.
	 *
	 */
	public static @NonNull Multimap<String, ToolCheckOption> readCheckOptionsFromTsvByFullID(
			Resource resource) throws IllegalArgumentException {
		Set<ToolCheckOption> options = readCheckOptionsFromTsv(resource);
		// Multimaps.index keeps the set's sorted order within each check ID; keys are check IDs,
		// not full IDs, despite the method name.
		return Multimaps.index(options, option -> option.checkId);
	}

	/** Builds a {@link ToolCheckOption} from a single line of tabs. */
	private static @NonNull ToolCheckOption buildCheckOptionFromLine(Resource resource,
			String line) throws IllegalArgumentException {
		String[] parts = line.split("\t");

		// Java's split drops trailing empty strings, so a line with an empty default value yields
		// 5 parts, not 6; a line like "c\to\tn\td\tBOOLEAN\t" therefore still passes.
		CCSMAssert.isTrue(parts.length == 5 || parts.length == 6, () -> {

			return "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in "
					+ resource.getPath() + " is not formatted correctly.\nIt must have 5 or 6 elements separated by tabs: "
					+ ToolCheckOption.TSV_FILE_HEADER + "\nDefault Value can be empty.";
		});
		String checkId = parts[0].strip();
		CCSMAssert.isNotEmpty(checkId, "Check ID must not be empty");
		String optionId = parts[1].strip();
		CCSMAssert.isNotEmpty(optionId, "Option ID must not be empty");

		String readableName = parts[2].strip();
		String description = parts[3].strip();
		EToolCheckOptionType type = EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class, parts[4].strip());
		CCSMAssert.isNotNull(type, resource.getPath() + " contains an unsupported option type " + parts[4].strip() + ".");
		String defaultValue = null;
		// A missing default stays null instead of "", which lets the writer tell "no default"
		// apart only by writing an empty last column.
		if (parts.length == 6) {
			defaultValue = parts[5].strip();
			if (type == EToolCheckOptionType.MULTILINE_STRING) {
				// Only MULTILINE_STRING defaults have escaped newlines turned back into real ones;
				// the writer escapes them again.
				defaultValue = StringUtils.unescapeChars(defaultValue, StringUtils.ESCAPE_NEWLINE);
			}
		}

		return new ToolCheckOption(checkId, optionId, readableName, description, type, defaultValue);
	}

	/**
	 * Creates a String list of the given check mappings and sorted by check ID
	 */
	public static void writeCheckMappingsToFile(Path path, Collection<CheckMapping> mappings) throws IOException {

		List<String> sortedTSVEntries = new ArrayList<>();
		sortedTSVEntries.add(CheckMapping.TSV_FILE_HEADER_EXPANDED);

		Comparator<CheckMapping> mappingComparator = Comparator.comparing(c -> c.checkId);
		sortedTSVEntries.addAll(mappings.stream().sorted(mappingComparator)
				.map(CheckMappingAndCheckOptionTSVUtils::buildCheckMappingTSVEntry).toList());

		// Guarantees a trailing empty line, so the file ends with a blank line even when there are
		// no mappings and only the header is written.
		if (!sortedTSVEntries.getLast().isEmpty()) {
			sortedTSVEntries.add("");
		}

		FileSystemUtils.writeLines(path, sortedTSVEntries, StandardCharsets.UTF_8);
	}

	/**
	 * Creates a TSV entry line for a given {@link CheckMapping}.
	 *
	 * @param mapping the check mapping
	 * @return a single TSV entry String
	 */
	private static String buildCheckMappingTSVEntry(CheckMapping mapping) {
		// A null enablement is written as the literal IGNORED, which the reader maps back to null;
		// the auto marker is only written for non-null enablements, so autoAllowed is lost for
		// ignored checks.
		String defaultEnablement = CheckMapping.IGNORED_ENABLEMENT;
		if (mapping.defaultEnablement != null) {
			defaultEnablement = String.valueOf(mapping.defaultEnablement);
			if (mapping.autoAllowed) {
				// Produces e.g. "FINDING!AUTO"; the reader splits at the last '!' to recover both
				// parts.
				defaultEnablement += ENABLEMENT_AUTO_SEPARATOR + EFindingEnablement.AUTO.name();
			}
		}

		// entries must be in the right order (Id in tool -> Readable  Name ->
		// Category -> Group -> Default Enablement -> Comments -> Upstream URl -> Target)
		StringJoiner joiner = new StringJoiner("\t");
		joiner.add(mapping.checkId).add(mapping.getReadableCheckName()).add(mapping.category).add(mapping.group)
				.add(defaultEnablement);

		// special case for targets
		String checkTarget = "";
		// All targets are the default and are left out; only a strict subset is written as a
		// comma-separated list of enum names.
		if (mapping.checkTargets.size() != ECheckTarget.values().length) {
			// if not all targets are supported (default case) then we need to write them down
			checkTarget = mapping.checkTargets.stream().map(Enum::name).collect(Collectors.joining(","));
		}

		// the rest depends on checkTarget and Url
		String comments = (!StringUtils.isEmpty(mapping.comments)) ? mapping.comments : "";
		String upstreamURL = (!StringUtils.isEmpty(mapping.upstreamURL)) ? mapping.upstreamURL : "";

		// add in correct behavior
		if (!StringUtils.isEmpty(checkTarget)) {
			joiner.add(comments).add(upstreamURL).add(checkTarget);
		} else if (!StringUtils.isEmpty(upstreamURL)) {
			joiner.add(comments).add(upstreamURL);
		} else if (!StringUtils.isEmpty(comments)) {
			joiner.add(comments);
		}

		return joiner.toString();
	}

	/**
	 * Reads a TSV resources and maps each line with tabs to a {@link CheckMapping} Details are in
	 * {@link #readCheckMappingsFromTsv(Path, boolean, boolean)}.
	 * <p>
	 * <b>Warning: Comments and Upstream URL will not be read!</b>
	 *
	 * @param resource the resource to read from. File must be formatted from top to down and left to right.
	 * @return Map of check IDs to check mappings. In case of duplicates the latest occurrence is kept.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), false, false);
	}

	/**
	 * Reads a TSV resources and maps each line with tabs to a {@link CheckMapping} File must be formatted from top to
	 * down and left to right. Line 1: "ID in Tool	Readable Name	Category	Group	Default Enablement"
	 *
	 * @param resource           the resource to read from.
	 * @param includeComments    whether the comments should be included to the CheckMapping object
	 * @param includeUpstreamUrl whether the upstream url should be included to the CheckMapping object
	 * @return Map of check IDs to check mappings. In case of duplicates the latest occurrence is kept.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource, boolean includeComments, boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), includeComments, includeUpstreamUrl);
	}

	/**
	 * Reads a TSV file and maps each line with tabs to a {@link CheckMapping} Details are in
	 * {@link #readCheckMappingsFromTsv(Path, boolean, boolean)}.
	 * <p>
	 * <b>Warning: Comments and Upstream URL will not be read!</b>
	 *
	 * @param path the ConQAT file to read from. File must be formatted from top to down and left to right.
	 * @return Map of check IDs to check mappings. In case of duplicates the latest occurrence is kept.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path path) throws IOException {
		return readCheckMappingsFromTsv(path, false, false);
	}

	/**
	 * Reads a TSV file and maps each line with tabs to a {@link CheckMapping} File must be formatted from top to down
	 * and left to right.
	 * <p>
	 * Line 1: "ID in Tool	Readable Name	Category	Group	Default Enablement"
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Path path, boolean includeComments, boolean includeUpstreamUrl) throws IOException {
		return readCheckMappingsFromTsv(path.toString(), FileSystemUtils.readLinesUTF8(path), includeComments, includeUpstreamUrl);
	}

	/**
	 * Reads a list of file lines and maps each line to a {@link CheckMapping}.
	 *
	 * @param path               the file path of the read lines (used for warnings and errors)
	 * @param lines              list of strings (lines) to be parsed (e.g. FileSystemUtils.readLines())
	 * @param includeComments    whether the comments should be included to the CheckMapping object
	 * @param includeUpstreamUrl whether the upstream url should be included to the CheckMapping object
	 * @return Map of check IDs to CheckMapping. Duplicate keys will have only the latest One in map
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(String path, List<String> lines, boolean includeComments, boolean includeUpstreamUrl) {

		Map<String, CheckMapping> configuredChecks = new HashMap<>();
		Map<String, String> groupToCategory = new HashMap<>();

		// Three headers are accepted, with five, seven or eight columns; the writer always emits
		// the eight-column one.
		CCSMAssert.isTrue(
				lines.isEmpty() ||
						lines.getFirst().equals(CheckMapping.TSV_FILE_HEADER) ||
						lines.getFirst().equals(CheckMapping.TSV_FILE_HEADER_WITH_COMMENTS) ||
						lines.getFirst().equals(CheckMapping.TSV_FILE_HEADER_EXPANDED),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// Removes the header from the caller's list; callers must pass a mutable list, and the
			// list is changed afterwards.
			lines.removeFirst();
		}

		for (String line : lines) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}

			CheckMapping checkMapping = buildCheckMappingFromLine(path, line, includeComments, includeUpstreamUrl);
			// A later line with the same check ID replaces the earlier one in the result, but its
			// group to category pair is still checked against all earlier lines.
			configuredChecks.put(checkMapping.checkId, checkMapping);
			// Validation runs before the put so the first assignment of a group wins and any later
			// contradicting line fails.
			validateGroupToCategoryMapping(checkMapping.group, checkMapping.category, groupToCategory);
			groupToCategory.put(checkMapping.group, checkMapping.category);
		}

		return configuredChecks;
	}

	/**
	 * Tries to create a {@link CheckMapping} from a single line String.
	 *
	 * @param line               the line String
	 * @param includeComments    whether the comments should be included to the CheckMapping object
	 * @param includeUpstreamUrl whether the upstream url should be included to the CheckMapping object
	 * @return {@link CheckMapping} with all values set depending on the parameters and the file
	 */
	private static @NonNull CheckMapping buildCheckMappingFromLine(String path, String line,
																   boolean includeComments,
																   boolean includeUpstreamUrl) {
		String[] parts = splitAndValidateLine(path, line);

		// parse compulsory mapping parts
		String checkId = parts[0].strip();
		String readableName = parts[1].strip();
		if (StringUtils.isEmpty(readableName)) {
			// An empty readable name falls back to the check ID, as the error text of the splitter
			// allows.
			readableName = checkId;
		}
		String category = parts[2].strip();
		String group = parts[3].strip();
		// Both parsers get the raw column, so toggle and auto suffixes such as
		// "FINDING!AUTO?SOME_TOGGLE" are handled independently of each other.
		EFindingEnablement enablement = parseEnablement(parts[4].strip());
		boolean autoSupport = parseAutoSupportFromEnablement(parts[4].strip());

		String comment = "";
		String upstreamURL = "";

		Set<ECheckTarget> checkTargets = EnumSet.allOf(ECheckTarget.class);

		// parse additional parts for comments and upstream url
		if (includeComments && parts.length >= 6) {
			comment = parts[5].strip();
		}

		if (includeUpstreamUrl && parts.length >= 7) {
			upstreamURL = parts[6].strip();
		}

		// parse targets if present
		if (parts.length == 8) {
			checkTargets = parseCheckTargets(parts[7].strip());
		}

		// we do not need to deep copy checkTargets, because we use a new instance of EnumSet
		return new CheckMapping(checkId, readableName, category, group, enablement, comment, upstreamURL, autoSupport, checkTargets);
	}

	/**
	 * Parses a comma separated String of {@link ECheckTarget} into a Set of {@link ECheckTarget}.
	 *
	 * @param targetString comma separated enum names in one String
	 * @return a set of {@link ECheckTarget}
	 */
	private static Set<ECheckTarget> parseCheckTargets(String targetString) {
		// if it is empty, then we set all ECheckTargets
		if (StringUtils.isEmpty(targetString)) {
			// if nothing is specified, then all targets are supported
			return EnumSet.allOf(ECheckTarget.class);
		}

		// we ignore entry if it is not a supported ECheckTarget.
		List<String> targetNames = StringUtils.splitToList(targetString, ",");
		// Unknown names are ignored; if none is known the set falls back to all targets rather
		// than none.
		EnumSet<ECheckTarget> checkTargets = EnumUtils.valuesOf(ECheckTarget.class, targetNames);

		// if no supported checkTargets are listed, assume all
		if (checkTargets.isEmpty()) {
			return EnumSet.allOf(ECheckTarget.class);
		} else {
			return checkTargets;
		}
	}

	/**
	 * Splits a Line and checks if the minimal number of parts are contained.
	 *
	 * @param path ConQAT file path to the file to check
	 * @param line line
	 * @return split parts
	 * @throws IllegalArgumentException if min requirements are not met
	 */
	private static String[] splitAndValidateLine(String path, String line) {
		String[] parts = line.split("\t");

		// split drops trailing empty columns, so a line that ends in empty optional columns counts
		// fewer parts; only 5 to 8 are accepted.
		CCSMAssert.isTrue(parts.length >= 5 && parts.length <= 8, () -> {

			return "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in " + path
					+ " is not formatted correctly."
					+ "\nIt must have 5 to 8 elements separated by tabs: "
					+ CheckMapping.TSV_FILE_HEADER_EXPANDED
					+ "\nReadable name can be empty if the Id in tool is readable.";
		});

		return parts;
	}

	/**
	 * Parses the enablement from the string. If it is an enablement which depends on a feature toggle and the toggle is
	 * disabled, then we ignore it
	 */
	private static @Nullable EFindingEnablement parseEnablement(String enablementString) {
		// parse feature toggle and set enablement to ignored if feature toggle not enabled
		// if '?' is found, we parse feature toggle, else parse enablement
		if (enablementString.indexOf(ENABLEMENT_FEATURE_TOGGLE_SEPARATOR) != -1) {
			// try to retrieve feature toggle either by enum name or by custom property key (use enum first)
			Pair<String, String> enablementFeatureToggle = StringUtils.splitAtLast(enablementString, ENABLEMENT_FEATURE_TOGGLE_SEPARATOR);

			String toggleId = enablementFeatureToggle.getSecond();

			// A toggle that is not a known feature toggle is looked up as a JVM system property,
			// which is false unless set to "true".
			boolean featureEnabled = EFeatureToggle.findById(toggleId)
					.map(EFeatureToggle::isEnabled)
					.orElseGet(() -> Boolean.getBoolean(toggleId));

			if (!featureEnabled) {
				// A disabled toggle makes the check ignored, the same as an IGNORED enablement.
				return null;
			}

			// split after '?' and check all parts
			enablementString = enablementFeatureToggle.getFirst();
		}

		// split after '!' and check all parts
		enablementString = StringUtils.splitAtLast(enablementString, ENABLEMENT_AUTO_SEPARATOR).getFirst();

		if (CheckMapping.IGNORED_ENABLEMENT.equals(enablementString)) {
			return null;
		}

		return EnumUtils.valueOf(EFindingEnablement.class, enablementString);
	}

	/**
	 * Parses whether the auto enablement should be used
	 */
	private static boolean parseAutoSupportFromEnablement(String enablementString) {
		// parse auto support; a feature toggle suffix ("?TOGGLE") is cut off first
		enablementString = StringUtils.splitAtLast(enablementString, ENABLEMENT_FEATURE_TOGGLE_SEPARATOR).getFirst();
		if (enablementString.indexOf(ENABLEMENT_AUTO_SEPARATOR) != -1) {
			Pair<String, String> enablementAutoSupport = StringUtils.splitAtLast(enablementString,
					ENABLEMENT_AUTO_SEPARATOR);

			// if last part is auto, then set auto support to true
			return EFindingEnablement.AUTO.name().equals(enablementAutoSupport.getSecond());
		}
		return false;
	}

	/**
	 * Assures all mapped categories of a group are the same.
	 *
	 * @throws IllegalArgumentException if a group is mapped to more than 1 category.
	 */
	public static void validateGroupToCategoryMapping(String group, String category,
													  Map<String, String> groupToCategory) {
		// Fails when the same group was seen with a different category; comparing with equals
		// means the stored category must be non-null.
		CCSMAssert.isTrue(!groupToCategory.containsKey(group) || groupToCategory.get(group).equals(category),
				"Contradicting group to category assignment for group " + group + ": " + category + " vs. "
						+ groupToCategory.get(group));
	}

	/**
	 * Detects and updates removed or renamed checks in oldCheckMappings. For removed checks, we issue a warning.
	 *
	 * @param oldCheckMappings
	 *            Mapping from check ID to check mapping from the previous version. Note that this map is modified!
	 * @param newCheckMappings
	 *            Mapping from check ID to check mapping from the updated checker
	 */
	public static void updateCheckMapping(Map<String, CheckMapping> oldCheckMappings, Map<String, CheckMapping> newCheckMappings) {
		// The order is relevant here! We must first remove deleted checks, then apply renames, and only then add entries
		// for checks which were not previously present.
		Map<String, CheckMapping> deletedChecks = determineRemovedChecks(oldCheckMappings, newCheckMappings);
		// Removing deleted checks first keeps them out of the rename and new-check steps that
		// follow.
		oldCheckMappings.keySet().removeAll(deletedChecks.keySet());

		Map<String, CheckMapping> renamedChecks = determineRenamedChecks(oldCheckMappings, newCheckMappings);
		// Renamed entries overwrite the old ones under the same ID and keep category, group,
		// enablement, comments, URL, auto flag and targets; only the name changes.
		oldCheckMappings.putAll(renamedChecks);

		Map<String, CheckMapping> missingCheckMappings = determineUncategorizedChecks(oldCheckMappings,
				newCheckMappings);
		oldCheckMappings.putAll(missingCheckMappings);
	}

	/**
	 * Returns all entries from newCheckMappings for which there is no entry in oldCheckMappings, so these are new
	 * checks.
	 */
	private static Map<String, CheckMapping> determineUncategorizedChecks(
			Map<String, CheckMapping> oldCheckMappings, Map<String, CheckMapping> newCheckMappings) {
		Map<String, CheckMapping> uncategorizedChecks = new TreeMap<>();
		for (CheckMapping check : newCheckMappings.values()) {
			CheckMapping mapping = oldCheckMappings.get(check.checkId);
			if (mapping == null) {
				CheckMapping newMapping = new CheckMapping(check.checkId, check.getReadableCheckName(), "TODO", "TODO", null);
				uncategorizedChecks.put(check.checkId, newMapping);
			}
		}
		return uncategorizedChecks;
	}

	/**
	 * Detects deleted checks by comparing checkMappingOld with checkMappingNew
	 *
	 * @param oldCheckMappings
	 *            Mapping from check ID to check mapping from the previous version
	 * @param newCheckMappings
	 *            Mapping from check ID to check mapping from the updated checker
	 */
	private static Map<String, CheckMapping> determineRemovedChecks(
			Map<String, CheckMapping> oldCheckMappings, Map<String, CheckMapping> newCheckMappings) {

		Map<String, CheckMapping> removedChecks = new TreeMap<>();
		// determine removed checks
		for (Map.Entry<String, CheckMapping> oldCheckMappingEntry : oldCheckMappings.entrySet()) {
			String checkId = oldCheckMappingEntry.getKey();
			// A new mapping present but null also counts as removed, since get returns null for
			// both cases.
			if (newCheckMappings.get(checkId) == null) {
				removedChecks.put(checkId, oldCheckMappingEntry.getValue());
				LOGGER.warn("Check {} is no longer supported. Please verify this manually and write a migration.", checkId);
			}
		}
		return removedChecks;
	}

	/**
	 * Detects changed readable names by comparing oldCheckMappings with newCheckMappings.
	 *
	 * @param oldCheckMappings Mapping from check ID to check mapping from the previous version
	 * @param newCheckMappings Mapping from check ID to check mapping from the updated checker
	 * @return map with all check mappings that have different readable names in the old and the new version of the in
	 * ID
	 */
	private static Map<String, CheckMapping> determineRenamedChecks(
			Map<String, CheckMapping> oldCheckMappings, Map<String, CheckMapping> newCheckMappings) {

		Map<String, CheckMapping> renamedChecks = new TreeMap<>();
		// detect readable name changes and update check mapping file accordingly
		for (CheckMapping newCheck : newCheckMappings.values()) {
			if (oldCheckMappings.get(newCheck.checkId) != null) {
				CheckMapping oldMapping = oldCheckMappings.get(newCheck.checkId);
				String newName = newCheck.getReadableCheckName();
				if (!oldMapping.getReadableCheckName().equals(newName)) {
					// set the target, the comment, the upstream url, and the category group mapping to old value
					CheckMapping renamedCheck = new CheckMapping(newCheck.checkId, newName,
							oldMapping.category, oldMapping.group, oldMapping.defaultEnablement, oldMapping.comments, oldMapping.upstreamURL,
							oldMapping.autoAllowed, oldMapping.checkTargets);
					renamedChecks.put(newCheck.checkId, renamedCheck);
				}
			}
		}
		return renamedChecks;
	}

	/**
	 * This class is utils class and therefore should not be instantiated
	 */
	private CheckMappingAndCheckOptionTSVUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
