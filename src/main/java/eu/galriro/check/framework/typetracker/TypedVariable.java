package eu.galriro.check.framework.typetracker;

/**
 * A declared variable (local, parameter or field) and its declared type.
 */
public class TypedVariable {

	private final String name;
	private final String typeName;

	/**
	 * Constructor.
	 *
	 * @param typeName the type as declared, e.g. {@code List<String>}
	 */
	public TypedVariable(String name, String typeName) {
		this.name = name;
		this.typeName = typeName;
	}

	/** Returns the name of the variable. */
	public String getName() {
		return name;
	}

	/** Returns the type as declared, e.g. {@code List<String>}. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the type without its generic type arguments, e.g. {@code List} for {@code List<String>}. */
	public String getTypeNameWithoutGenericTypeParameter() {
		// Cuts from the first '<' to the last '>', so nested arguments go in one cut, e.g. "Map<K,
		// List<V>>[]" gives "Map[]".
		int start = typeName.indexOf('<');
		int end = typeName.lastIndexOf('>');
		// Without '<', or without a '>' after it, the name is returned unchanged.
		if (start < 0 || end < start) {
			return typeName;
		}
		return typeName.substring(0, start) + typeName.substring(end + 1);
	}
}
