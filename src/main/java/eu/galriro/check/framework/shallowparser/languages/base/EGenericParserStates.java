package eu.galriro.check.framework.shallowparser.languages.base;

/** The parser states of the C-style shallow parsers. */
public enum EGenericParserStates {

	/** Outside of any type or method. */
	TOP_LEVEL,

	/** Inside a module or namespace. */
	IN_MODULE,

	/** Inside a type body. */
	IN_TYPE,

	/** Inside an enum body, before its members. */
	IN_ENUM,

	/** Inside a method body or block. */
	IN_METHOD,

	/** At a sub-expression of a statement (lambda, closure, switch expression). */
	IN_EXPRESSION,

	/** Inside the braces of a switch expression. */
	IN_SWITCH_EXPRESSION
}
