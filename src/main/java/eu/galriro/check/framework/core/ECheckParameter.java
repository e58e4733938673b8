package eu.galriro.check.framework.core;

/**
 * Inputs a check needs beyond the tokens of an element. The check loader refuses a check whose
 * languages cannot supply them.
 */
public enum ECheckParameter {

	/** A Clang translation unit; at least one declared language must be Clang-enabled. */
	CLANG,

	/** The shallow-parsed entities; every declared language needs a shallow parser. */
	ABSTRACT_SYNTAX_TREE,

	/** Type resolution; every declared language needs a type tracker. */
	TYPE_RESOLUTION
}
