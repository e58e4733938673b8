package eu.galriro.check.framework.util.clike;

/**
 * The kinds of blocks of conditional statements: the branches of if/else-if/else chains and the
 * labels of switches.
 */
public enum EConditionalType {

	/** The first branch of an if chain. */
	IF,

	/** A further conditional branch of an if chain. */
	ELSE_IF,

	/** The last, unconditional branch of an if chain. */
	ELSE,

	/** A switch statement. */
	SWITCH,

	/** A case label of a switch. */
	CASE,

	/** The default label of a switch. */
	DEFAULT
}
