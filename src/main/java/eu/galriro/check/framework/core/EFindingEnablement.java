package eu.galriro.check.framework.core;

/**
 * How the findings of a check are enabled and rated by default. An ignored check has no
 * enablement (null).
 */
public enum EFindingEnablement {

	/** Findings are rated red. */
	RED,

	/** Findings are rated yellow. */
	YELLOW,

	/** Findings are reported without a rating of their own. */
	FINDING,

	/** The rating is chosen automatically. */
	AUTO
}
