package eu.galriro.check.framework.core.option;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds all information for a given configuration parameter of a tool check.
 */
public class ToolCheckOption implements Comparable<ToolCheckOption> {

	/** TSV file header string. */
	public static final String TSV_FILE_HEADER = "Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value";

	/**
	 * Built once from checkId, "#" and optionId, e.g. "c1#opt"; it is the only key for ordering
	 * and equality in sorted sets.
	 */
	public final String fullQualifiedID;

	/**
	 * Check Id String in the tool. The fullQualifiedID is a concatenation of checkId + {#} + optionID. Only a
	 * combination of checkId + optionID guarantees uniqueness.
	 */
	public final String checkId;

	/** Id of a particular option. */
	public final String optionId;
	/** The readable name of this option. */
	private String readableOptionName;
	/** The description of this option. */
	private String description;
	/** The optional default value of the option. */
	private @Nullable String defaultValue;
	/** The type of this option. */
	public final EToolCheckOptionType type;

	/**
	 * Separator of ruleID and optionID. This way, we can have a fullQualifiedID.
	 */
	public final static String ID_SEPARATOR = "#";

	public ToolCheckOption(String checkId, String optionId, String readableOptionName, String description,
						   EToolCheckOptionType type, @Nullable String defaultValue) {

		this.checkId = checkId;
		this.optionId = optionId;
		// Neither part is checked for "#", so "a#b" plus "c" and "a" plus "b#c" give the same full
		// ID and compare as equal.
		this.fullQualifiedID = checkId + ID_SEPARATOR + optionId;

		this.readableOptionName = readableOptionName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public int compareTo(@NonNull ToolCheckOption toolCheckOption) {
		// Compares only the full ID, so two options with the same IDs but different names, types
		// or defaults count as duplicates in a TreeSet.
		return fullQualifiedID.compareTo(toolCheckOption.fullQualifiedID);
	}

	public void setReadableName(String readableOptionName) {
		this.readableOptionName = readableOptionName;
	}

	public String getReadableName() {
		return readableOptionName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setDefaultValue(@Nullable String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public @Nullable String getDefaultValue() {
		return defaultValue;
	}
}
