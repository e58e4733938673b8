package eu.galriro.check.framework.core.phase;

/**
 * The views of an element's code that a context offers.
 */
public enum ECodeViewOption {

	/** Code with the filtered parts (e.g. generated or excluded code) removed. */
	FILTERED,

	/** Filtered code after local preprocessing. */
	FILTERED_PREPROCESSED;

	/** The views of an element's text. */
	public enum ETextViewOption {

		/** The text as stored; token offsets refer to it. */
		ORIGINAL,

		/** The text with the filtered parts removed. */
		FILTERED
	}
}
