package eu.galriro.check.framework.core;

/**
 * The kinds of elements a check can run on.
 */
public enum ECheckTarget {

	/** Source code files. */
	CODE,

	/** Simulink and Stateflow models. */
	SIMULINK_MODEL,

	/** Work items (issues, test cases). */
	WORK_ITEM
}
