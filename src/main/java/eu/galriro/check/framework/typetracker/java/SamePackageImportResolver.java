package eu.galriro.check.framework.typetracker.java;

/** A placeholder resolver that does not resolve any types of the same package yet. */
class SamePackageImportResolver implements TypeUsageResolver {

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		// Always NotFound, so same-package names fall through to later resolvers.
		return new TypeUsageResolutionResult.NotFound();
	}

}
