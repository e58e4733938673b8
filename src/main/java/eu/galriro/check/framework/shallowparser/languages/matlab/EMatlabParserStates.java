package eu.galriro.check.framework.shallowparser.languages.matlab;

/** The parser states of the Matlab shallow parser. */
public enum EMatlabParserStates {

	/** The top level of a file whose functions have no closing 'end'. */
	TOP_LEVEL,

	/** The top level of a file whose functions end with 'end'. */
	TOP_LEVEL_WITH_ENDS,

	/** The body of a function that ends with 'end' (may hold nested functions). */
	IN_FUNCTION,

	/** The body of a block statement or of a function without 'end'. */
	IN_BLOCK
}
