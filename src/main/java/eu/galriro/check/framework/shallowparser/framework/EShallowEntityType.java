package eu.galriro.check.framework.shallowparser.framework;

/** The kinds of entities a shallow parser creates. */
public enum EShallowEntityType {

	/** A module, namespace or package body. */
	MODULE,

	/** A type such as a class, interface or enum. */
	TYPE,

	/** A method, function, constructor or lambda. */
	METHOD,

	/** An attribute or field of a type, or a global variable. */
	ATTRIBUTE,

	/** A statement. */
	STATEMENT,

	/** Meta information such as imports, annotations or case labels. */
	META
}
