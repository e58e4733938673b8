package eu.galriro.check.framework.typetracker.java;

/** This is a resolver to find the full qualified type behind a type. */
/* package */ interface TypeUsageResolver {

	/** Resolves the type described by the given {@link ImportInformation} and type name */
	TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName);
}
