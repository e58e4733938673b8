package eu.galriro.check.framework.core.registry;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;

/** Represents a mapping between checks (rules) and their options */
public class OptionMapping {

	private static final String TSV_FILE_HEADER = "Check ID in Tool\tOption Name";
	public final String checkId;
	public final String optionName;

	/** Constructor */
	public OptionMapping(String checkId, String optionName) {
		Preconditions.checkArgument(!StringUtils.isEmpty(checkId));
		Preconditions.checkArgument(!StringUtils.isEmpty(optionName));

		this.checkId = checkId;
		this.optionName = optionName;
	}

	/** Reads option mappings from the given TSV resource */
	public static ListMap<String, OptionMapping> readMappingsFromTsv(Resource resource) {
		ListMap<String, OptionMapping> optionMappings = new ListMap<>();

		List<String> lines = resource.getLines();
		// An empty resource is accepted and yields an empty map. Otherwise the first line must
		// match the header exactly, tab included.
		CCSMAssert.isTrue(lines.isEmpty() || lines.getFirst().equals(TSV_FILE_HEADER),
				"TSV file header of check-options mappings file is not as expected");
		if (!lines.isEmpty()) {
			lines.removeFirst();
		}

		for (String line : lines) {
			if (line.trim().isEmpty()) {
				continue;
			}

			String[] parts = line.split("\t");
			// Exactly one tab is required, since a third column also fails this check. split drops
			// trailing empty strings, so "id\t" yields one part and fails.
			CCSMAssert.isTrue(parts.length == 2, "Line " + line + " is missing a tab!");
			String checkId = parts[0].trim();
			String optionName = parts[1].trim();
			// Keys are the trimmed check IDs, and one check may map to several options.
			optionMappings.add(checkId, new OptionMapping(checkId, optionName));
		}

		return optionMappings;
	}

	/** Creates a row for a TSV file */
	public String toTsvFileRow() {
		return String.join("\t", checkId, optionName);
	}

	/**
	 * Creates the content for a TSV file with an entry for each of the given mappings
	 */
	public static CharSequence toTsvFileContent(List<OptionMapping> optionMappings) {
		// Output starts with the same header that readMappingsFromTsv expects, and rows are joined
		// by "\n" with no trailing newline, so the content can be read back by
		// readMappingsFromTsv.
		return Stream.concat(Stream.of(TSV_FILE_HEADER), optionMappings.stream()
				.map(OptionMapping::toTsvFileRow)).collect(Collectors.joining("\n"));
	}
}
