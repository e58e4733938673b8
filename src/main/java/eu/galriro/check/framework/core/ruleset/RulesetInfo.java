package eu.galriro.check.framework.core.ruleset;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A rule of a guideline (ruleset).
 */
public class RulesetInfo {

	/** The id of the rule within its guideline. */
	public final String ruleId;

	/** The readable name of the rule. */
	public final String ruleName;

	/** The readable name of the guideline the rule belongs to. */
	public final String rulesetName;

	/** The category of the rule, if the guideline gives one. */
	public final @Nullable String category;

	/** The languages the rule applies to. */
	public final Set<ELanguage> languages;

	/** Constructor. */
	public RulesetInfo(String ruleId, String ruleName, String rulesetName, @Nullable String category,
			Set<ELanguage> languages) {
		this.ruleId = ruleId;
		this.ruleName = ruleName;
		this.rulesetName = rulesetName;
		this.category = category;
		// The set is stored without a copy, so later changes by the caller show through.
		this.languages = languages;
	}

	/** Returns id and name of the rule, e.g. {@code "R1: Avoid goto"}. */
	public String getFullDescription() {
		// Category and languages are left out, so a null category never reaches the text.
		return ruleId + ": " + ruleName;
	}
}
