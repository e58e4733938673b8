package eu.galriro.check.framework.shallowparser.languages.kotlin;

/** The parser states of the Kotlin shallow parser. */
public enum EKotlinParserStates {

	/** Outside of any type or function. */
	TOP_LEVEL,

	/** Inside a class, interface or object body. */
	IN_TYPE,

	/** Inside the literal list of an enum class. */
	IN_ENUM,

	/** Inside a function body or block. */
	IN_METHOD,

	/** At an if, try or when used as an expression. */
	IN_STATEMENT,

	/** At a lambda. */
	IN_LAMBDA,

	/** Inside the braces of a when. */
	IN_WHEN,

	/** After a property, where its getter and setter follow. */
	IN_PROPERTY,

	/** Inside the parentheses of a primary constructor. */
	IN_PRIMARY_CONSTRUCTOR,

	/** After the receiver annotation of an extension function, before its name. */
	AFTER_RECEIVER_ANNOTATION
}
