package eu.galriro.check.framework.typetracker.java;

/**
 * This class finds the type described by its {@link ImportInformation} or {@link TypeUsageResolutionResult.NotFound}
 * if the information isn't present at all.
 */
/* package */ class SpecificImportResolver implements TypeUsageResolver {

	@Override
	public TypeUsageResolutionResult resolve(ImportInformation importInformation, String typeName) {
		String firstTypeNamePart = typeName;
		String restTypeNamePart = "";
		// Only the first segment is looked up, and the rest keeps its leading ".", so "Map.Entry"
		// with Map imported as java.util.Map yields "java.util.Map.Entry".
		int index = typeName.indexOf(".");
		if (index != -1) {
			firstTypeNamePart = typeName.substring(0, index);
			restTypeNamePart = typeName.substring(index);
		}

		String value = importInformation.getTypeImports().get(firstTypeNamePart);
		if (value != null) {
			return new TypeUsageResolutionResult.Accurate(value + restTypeNamePart);
		}
		return new TypeUsageResolutionResult.NotFound();
	}

}
