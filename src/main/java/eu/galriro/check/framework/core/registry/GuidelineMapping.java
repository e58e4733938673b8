package eu.galriro.check.framework.core.registry;

import com.teamscale.commons.TeamscaleInstallationUtils;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.collections.TwoDimHashMap;
import org.conqat.lib.commons.enums.EnumUtils;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.resources.ResourceUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Loads guideline metadata files from the resources folder and provides access
 * to the rules found therein.
 *
 * In the resources folder we expect to find a folder for each guideline,
 * containing 3 files: <br>
 *
 * guideline.txt<br>
 * guideline-rules.tsv<br>
 * guideline-rules-to-checks.tsv<br>
 * <br>
 *
 * We offer different methods in order to return the rules corresponding to
 * different checks.
 */
public class GuidelineMapping {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String GUIDELINE_METADATA_FILE = "guideline.txt";
	private static final String GUIDELINE_RULES_TSV = "guideline-rules.tsv";

	private static final String GUIDELINE_RULES_TO_CHECKS_TSV = "guideline-rules-to-checks.tsv";
	private static GuidelineMapping instance = null;

	/** List of guidelines the rule mappings come from */
	private final List<Guideline> guidelines = new ArrayList<>();

	private static final String GUIDELINE_RULES_HEADER_CATEGORY = "Category";
	private static final String GUIDELINE_RULES_HEADER_LANGUAGES = "Languages";
	private static final String GUIDELINE_RULES_HEADER_ID_IN_GUIDELINE = "ID in Guidelines";
	private static final String GUIDELINE_RULES_HEADER_READABLE_NAME = "Readable Name";

	/**
	 * Maps rule IDs and guideline to the Ruleset they correspond to.
	 */
    private final TwoDimHashMap<String, String, RulesetInfo> rulesByRuleIdAndGuideline = new TwoDimHashMap<>();

	/**
	 * Maps guideline names and descriptions to the Ruleset they correspond to.
	 */
    private final TwoDimHashMap<String, String, RulesetInfo> rulesByGuidelineAndDescription = new TwoDimHashMap<>();

	/**
	 * Maps check IDs (and languages) to the guideline rules that are mapped to
	 * them.
	 */
	private final Map<ELanguage, ListMap<String, RulesetInfo>> rulesByCheckIdByLanguage = new HashMap<>();

	/**
	 * Maps check IDs to the guideline rules that are mapped to them regardless of
	 * supported language.
	 */
	private final ListMap<String, RulesetInfo> rulesByCheckId = new ListMap<>();

	private static final String CUSTOM_GUIDELINE_FOLDER = "guidelines";

	/** Directory containing custom rule mappings. */
	private final @Nullable File guidelineDirectory;

	private record GuidelineInfo(String name, List<String> guidelineTxt, List<String> guidelineRuleTxt,
								 List<String> rulesToChecksTsv) {
	}

	/**
	 * Bundled resources are read before custom folders, so custom guidelines are appended after
	 * them in the guidelines list and add to the same maps. A custom rule with the same rule ID
	 * and guideline name replaces the bundled entry in the two-dimensional maps.
	 */
	private GuidelineMapping(Class<?> clazz, @Nullable File guidelineDirectory) {
		this.guidelineDirectory = guidelineDirectory;
		ListMap<String, GuidelineInfo> customGuidelines = loadCustomGuidelines();
		ListMap<String, GuidelineInfo> guidelineResources = getResourceByGuideline(clazz);

		readGuidelines(guidelineResources);
		readGuidelines(customGuidelines);
	}

	private void readGuidelines(ListMap<String, GuidelineInfo> guidelineResources) {
		// For each guideline, we create a Guideline object
		// from its metadata.
		for (String guidelineId : guidelineResources.getKeys()) {
			try {
				// Each key holds exactly one GuidelineInfo, since every folder name is added only
				// once.
				GuidelineInfo guidelineInfo = guidelineResources.getCollectionOrEmpty(guidelineId).getFirst();
				List<String> guidelineMetadata = guidelineInfo.guidelineTxt;
				Guideline guideline = readGuidelineMetadata(guidelineMetadata);

				// Register the guideline's rules (read from guideline-rules.tsv) by rule ID
				// and guideline as well as by guideline and description.

				List<String> guidelineRule = guidelineInfo.guidelineRuleTxt;

				List<String> guidelineToChecks = guidelineInfo.rulesToChecksTsv;
				// Rules must be registered before the check mapping is read, because
				// readCheckRulesMappingFromTSV looks up rule IDs in rulesByRuleIdAndGuideline.
				readRulesFromTSV(guidelineRule, guideline.readableName(), guideline.supportedLanguages(),
						rulesByRuleIdAndGuideline, rulesByGuidelineAndDescription);
				// A guideline whose rules fail to load is not listed.
				guidelines.add(guideline);

				ListMap<String, RulesetInfo> newRulesByCheckId = readCheckRulesMappingFromTSV(
						guidelineToChecks, guideline.readableName());
				rulesByCheckId.addAll(newRulesByCheckId);
				for (ELanguage language : guideline.supportedLanguages()) {
					// Each language receives its own lists, holding only the rules that list the
					// language, so later addAll calls on one language's list do not alter another
					// language's list or rulesByCheckId.
					ListMap<String, RulesetInfo> rulesOfLanguage = new ListMap<>();
					for (String checkId : newRulesByCheckId.getKeys()) {
						newRulesByCheckId.getCollectionOrEmpty(checkId).stream()
								.filter(rule -> rule.languages.contains(language))
								.forEach(rule -> rulesOfLanguage.add(checkId, rule));
					}
					addRules(language, rulesOfLanguage);
				}
			} catch (IOException e) {
				LOGGER.error("Error loading guideline mappings", e);
			}
		}
	}

	private static void removeHeader(List<String> lines, String headerSubstring) {
		if (!lines.isEmpty() && lines.getFirst().contains(headerSubstring)) {
			lines.removeFirst();
		}
	}

	private ListMap<String, GuidelineInfo> loadCustomGuidelines() {
		if (guidelineDirectory == null) {
			return new ListMap<>();
		}
		if (!guidelineDirectory.isDirectory()) {
			LOGGER.error("Guideline directory is not a directory: {}", guidelineDirectory);
			return new ListMap<>();
		}

		ListMap<String, GuidelineInfo> byGuideline = new ListMap<>();

		File[] guidelines = guidelineDirectory.listFiles(File::isDirectory);
		if (guidelines == null) {
			return byGuideline;
		}
		for (File guidelineFolder : guidelines) {
			try {
				List<String> guidelineTxt = readNonEmptyLines(guidelineFolder, GUIDELINE_METADATA_FILE);
				List<String> guidelineRules = readNonEmptyLines(guidelineFolder, GUIDELINE_RULES_TSV);
				List<String> guidelineRulesToChecksTsv = readNonEmptyLines(guidelineFolder,
						GUIDELINE_RULES_TO_CHECKS_TSV);
				// Custom rules-to-checks files may or may not have a header, so the first line is
				// dropped only when it contains the header text. An empty file maps no checks.
				removeHeader(guidelineRulesToChecksTsv, "Guideline Rule ID");
				// The record name is the parent directory's name, not the guideline folder's name;
				// the map key below uses the folder name.
				GuidelineInfo guidelineInfo = new GuidelineInfo(guidelineDirectory.getName(), guidelineTxt,
						guidelineRules, guidelineRulesToChecksTsv);
				byGuideline.add(guidelineFolder.getName(), guidelineInfo);
			} catch (IOException e) {
				LOGGER.error("Error loading custom guideline from directory {}", guidelineFolder.getAbsolutePath(), e);
			}
		}
		return byGuideline;
	}

	private static List<String> readNonEmptyLines(File directory, String filename) throws IOException {
		Path path = Path.of(directory.getAbsolutePath(), filename);
		List<String> lines = FileSystemUtils.readLinesUTF8(path);
		// Empty lines are dropped, as for bundled guidelines.
		lines.removeIf(String::isEmpty);
		return lines;
	}

	private static ListMap<String, GuidelineInfo> getResourceByGuideline(Class<?> clazz) {
		List<Resource> resources = ResourceUtils.listResourcesRecursively(clazz,
				"/META-INF/guidelines/");

		ListMap<String, Resource> resourcesByGuideline = new ListMap<>();
		for (Resource res : resources) {
			// Resource paths look like "/META-INF/guidelines/<id>/file", so path element 2 is the
			// guideline folder name. For example, "/META-INF/guidelines/foo/guideline.txt" yields
			// "foo".
			String id = Paths.get(res.getPath()).getName(2).toString();
			resourcesByGuideline.add(id, res);
		}

		ListMap<String, GuidelineInfo> guidelineInfos = new ListMap<>();
		for (String guidelineId : resourcesByGuideline.getKeys()) {
			List<Resource> guidelineResources = resourcesByGuideline.getCollectionOrEmpty(guidelineId);

			Map<String, List<Resource>> guidelineFilesByName = guidelineResources.stream()
					.collect(Collectors.groupingBy(Resource::getName));

			// Each bundled guideline folder must contain all three files; one that lacks a file is
			// skipped.
			if (!guidelineFilesByName.keySet().containsAll(
					List.of(GUIDELINE_METADATA_FILE, GUIDELINE_RULES_TSV, GUIDELINE_RULES_TO_CHECKS_TSV))) {
				LOGGER.error("Bundled guideline {} lacks one of its files and is skipped", guidelineId);
				continue;
			}
			List<String> guidelineMetadata = getLinesFromResource(guidelineFilesByName.get(GUIDELINE_METADATA_FILE).getFirst(),
					false);

			List<String> guidelineRules = getLinesFromResource(
					guidelineFilesByName.get(GUIDELINE_RULES_TSV).getFirst(),
					false);

			List<String> guidelineRulesToChecksTsv = getLinesFromResource(
					guidelineFilesByName.get(GUIDELINE_RULES_TO_CHECKS_TSV).getFirst(), true);
			GuidelineInfo guidelineInfo = new GuidelineInfo(guidelineId, guidelineMetadata, guidelineRules,
					guidelineRulesToChecksTsv);
			guidelineInfos.add(guidelineId, guidelineInfo);
		}
		return guidelineInfos;
	}

	private void addRules(ELanguage language, ListMap<String, RulesetInfo> newEntries) {
		if (rulesByCheckIdByLanguage.containsKey(language)) {
			ListMap<String, RulesetInfo> existingEntries = rulesByCheckIdByLanguage.get(language);
			existingEntries.addAll(newEntries);
			// The put is redundant, since existingEntries is the same object that is already
			// stored.
			rulesByCheckIdByLanguage.put(language, existingEntries);
		} else {
			rulesByCheckIdByLanguage.put(language, newEntries);
		}
	}

	@TestOnly
	public static void createTestInstance(Class<?> clazz, File configDirectory) {
		instance = new GuidelineMapping(clazz, configDirectory);
	}

	public static GuidelineMapping getInstance() {
		// Lazy initialization without synchronization. The custom folder is optional, and when it
		// is absent only bundled guidelines are loaded.
		if (instance == null) {
			@Nullable File guidelineDirectory = TeamscaleInstallationUtils.locateConfigFile(CUSTOM_GUIDELINE_FOLDER).orElse(
					null);
			instance = new GuidelineMapping(GuidelineMapping.class, guidelineDirectory);
		}
		return instance;
	}

	/**
	 * @return mapping between check IDs and guideline rules
	 */
	public ListMap<String, RulesetInfo> getRulesByCheckId() {
		return rulesByCheckId;
	}

	/**
	 * @return mapping between check IDs and guideline rules of the specified
	 * languages
	 */
	public ListMap<String, RulesetInfo> getRulesByCheckId(Set<ELanguage> languages) {
		ListMap<String, RulesetInfo> result = new ListMap<>();
		for (ELanguage language : languages) {
			ListMap<String, RulesetInfo> entries = rulesByCheckIdByLanguage.get(language);
			if (entries != null) {
				result.addAll(entries);
			}
		}

		return result;
	}

	/**
	 * Retrieves the names and descriptions of the rules which the specified check
	 * is mapped to, as a guideline name to description dictionary
	 */
	public SetMap<String, String> getRulesByGuidelineName(String checkId, Set<ELanguage> languages) {
		SetMap<String, String> rulesByGuidelineName = new SetMap<>();

		List<RulesetInfo> rules = getRulesByCheckId(languages).getCollectionOrEmpty(checkId);

		for (RulesetInfo rule : rules) {
			rulesByGuidelineName.add(rule.rulesetName, rule.getFullDescription());
		}

		return rulesByGuidelineName;
	}

	/**
	 * @return all the loaded guidelines
	 */
	public List<Guideline> getGuidelines() {
		return guidelines;
	}

	/**
	 * Creates a {@link Guideline} object from the given lines of the
	 * guideline.txt
	 */
	private static Guideline readGuidelineMetadata(List<String> lines) throws IOException {
		Map<String, String> metadata = new HashMap<>();

		for (String line : lines) {
			Pair<String, String> keyAndValue = StringUtils.splitAtFirst(line, ':');
			metadata.put(keyAndValue.getFirst().trim(), keyAndValue.getSecond().trim());
		}

		String readableName = metadata.get("Readable Name");
		// A guideline.txt without a "Language" line passes null to splitToList.
		List<String> languagesAsText = StringUtils.splitToList(metadata.get("Language"), ",");
		String author = metadata.get("Author/Organization");
		String releaseDate = metadata.get("Release Date");
		String description = metadata.get("Description");
		String infoUrl = metadata.get("Further Info URL");

		EnumSet<ELanguage> languages = EnumUtils.valuesOf(ELanguage.class, languagesAsText);

		return new Guideline(readableName, languages, author, releaseDate, description, infoUrl);
	}

	/**
	 * Creates a map for the guideline from rule ID and guideline name to the
	 * corresponding Ruleset Info, and also registers each rule in the given maps.
	 *
	 * @throws IOException If a rule's languages are not supported by the guideline
	 */
	private static TwoDimHashMap<String, String, RulesetInfo> readRulesFromTSV(List<String> guidelineRules,
																			   String guidelineName,
																			   Set<ELanguage> guidelineSupportedLanguages,
																			   TwoDimHashMap<String, String, RulesetInfo> rulesByRuleIdAndGuideline,
																			   TwoDimHashMap<String, String, RulesetInfo> rulesByGuidelineAndDescription)
			throws IOException {
		TwoDimHashMap<String, String, RulesetInfo> rulesByRuleId = new TwoDimHashMap<>();
		// An empty rules file has no header and no rules.
		if (guidelineRules.isEmpty()) {
			return rulesByRuleId;
		}

		// find out column indices from the header line
		Map<String, Integer> columnToIndex = findRulesTSVColumns(guidelineRules.getFirst());

		// The first line is the header, which is consumed by findRulesTSVColumns above.
		for (String line : guidelineRules.subList(1, guidelineRules.size())) {
			String[] splittedLine = line.split("\t");

			String ruleId = splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_ID_IN_GUIDELINE)];
			String ruleName = splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_READABLE_NAME)];
			String ruleCategory = null;
			// Category and Languages columns are optional, and trailing cells may be absent from a
			// row. In either case the category is null and the languages fall back to the
			// guideline's languages.
			if (hasHeader(GUIDELINE_RULES_HEADER_CATEGORY, columnToIndex)
					&& splittedLine.length > columnToIndex.get(GUIDELINE_RULES_HEADER_CATEGORY)) {
				ruleCategory = splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_CATEGORY)];
			}

			Set<ELanguage> ruleLanguages;
			if (hasHeader(GUIDELINE_RULES_HEADER_LANGUAGES, columnToIndex)
					&& splittedLine.length > columnToIndex.get(GUIDELINE_RULES_HEADER_LANGUAGES)) {
				ruleLanguages = convertLanguageStringsToLanguages(
						StringUtils.splitToList(splittedLine[columnToIndex.get(GUIDELINE_RULES_HEADER_LANGUAGES)], ","),
						guidelineSupportedLanguages);
			} else {
				ruleLanguages = guidelineSupportedLanguages;
			}

			RulesetInfo rule = new RulesetInfo(ruleId, ruleName, guidelineName, ruleCategory, ruleLanguages);

			rulesByRuleId.putValue(rule.ruleId, rule.rulesetName, rule);
			rulesByRuleIdAndGuideline.putValue(rule.ruleId, rule.rulesetName, rule);
			rulesByGuidelineAndDescription.putValue(rule.rulesetName, rule.getFullDescription(), rule);
		}

		return rulesByRuleId;
	}

	private static boolean hasHeader(String header, Map<String, Integer> columnToIndex) {
		// indexOf returns -1 for columns that are absent from the header. The ID and name columns
		// are assumed to be present, and an index of -1 for them makes array access throw.
		return columnToIndex.get(header) != -1;
	}

	private static Map<String, Integer> findRulesTSVColumns(String header) {
		Map<String, Integer> columnToIndex = new HashMap<>();

		List<String> splittedHeader = Arrays.asList(header.split("\t"));

		String[] columnsToSearchFor = new String[]{
				GUIDELINE_RULES_HEADER_ID_IN_GUIDELINE,
				GUIDELINE_RULES_HEADER_READABLE_NAME,
				GUIDELINE_RULES_HEADER_CATEGORY,
				GUIDELINE_RULES_HEADER_LANGUAGES
		};

		for (String column : columnsToSearchFor) {
			columnToIndex.put(column, splittedHeader.indexOf(column));
		}

		return columnToIndex;
	}

	private static EnumSet<ELanguage> convertLanguageStringsToLanguages(List<String> guidelineLanguagesAsText,
																		Set<ELanguage> guidelineSupportedLanguages)
			throws IOException {
		EnumSet<ELanguage> guidelineRuleLanguages = EnumUtils.valuesOf(ELanguage.class, guidelineLanguagesAsText);
		// A rule may narrow the guideline's languages but never add to them.
		if (!guidelineSupportedLanguages.containsAll(guidelineRuleLanguages)) {
			throw new IOException(
					"The rule's supported languages must be a subset of the guideline's supported languages.");
		}
		return guidelineRuleLanguages;
	}

	/**
	 * Creates a map from check IDs to the rules they are mapped to.
	 *
	 * @param checkRulesMappings The raw lines of the guideline-rules-to-checks.tsv file
	 * @param guidelineName The readable name of the guideline whose rules are mapped
	 * @return A ListMap which maps check IDs to the mapped rules
	 */
	private ListMap<String, RulesetInfo> readCheckRulesMappingFromTSV(
			List<String> checkRulesMappings, String guidelineName) throws IOException {
		ListMap<String, RulesetInfo> rulesByCheckId = new ListMap<>();

		for (String line : checkRulesMappings) {
			if (line.isBlank()) {
				continue;
			}
			String[] splittedLine = line.split("\t");
			// Column 0 is the check ID and column 1 is the rule ID. A line without a tab throws
			// ArrayIndexOutOfBoundsException.
			String ruleId = splittedLine[1].trim();
			String checkId = splittedLine[0].trim();

			// Retrieve the appropriate RulesetInfo of this guideline.
			// If no rule with this ID is known, the line is skipped.
			RulesetInfo rule = rulesByRuleIdAndGuideline.getValue(ruleId, guidelineName);
			if (rule == null) {
				continue;
			}
			rulesByCheckId.add(checkId, rule);
		}

		return rulesByCheckId;
	}

	private static List<String> getLinesFromResource(Resource resource, boolean removeHeader) {
		List<String> lines = resource.getLines();
		// Only fully empty lines are dropped; whitespace-only lines remain.
		lines.removeIf(String::isEmpty);
		// An empty resource has no header to remove and maps no checks.
		if (removeHeader && !lines.isEmpty()) {
			lines.removeFirst();
		}
		return lines;
	}

	public Collection<RulesetInfo> getRuleNames(String guideline) {
		return rulesByGuidelineAndDescription.getValuesByFirstKey(guideline);
	}

	public Optional<RulesetInfo> getRule(String guidelineName, String ruleDescription) {
		return Optional.ofNullable(rulesByGuidelineAndDescription.getValue(guidelineName, ruleDescription));
	}
}
