package eu.galriro.check.framework.typetracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The variables visible at one place: the variables of the innermost scope, then those of the
 * enclosing lookup.
 */
public class ScopedTypeLookup {

	private final @Nullable ScopedTypeLookup enclosing;
	private final Map<String, TypedVariable> variablesByName = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param enclosing the lookup of the enclosing scope, if any
	 * @param variables the variables declared in this scope; of two with the same name the later
	 *                  one wins
	 */
	public ScopedTypeLookup(@Nullable ScopedTypeLookup enclosing, List<TypedVariable> variables) {
		this.enclosing = enclosing;
		for (TypedVariable variable : variables) {
			// Map.put replaces an earlier entry, which is what makes the later of two same-named
			// variables win.
			variablesByName.put(variable.getName(), variable);
		}
	}

	/** Returns the visible variable with the given name, or null if there is none. */
	public @Nullable TypedVariable getTypeInfo(String name) {
		TypedVariable variable = variablesByName.get(name);
		// Inner scopes shadow outer ones: the enclosing lookup is asked only when this scope lacks
		// the name, and so on outward until a lookup has no enclosing one.
		if (variable == null && enclosing != null) {
			return enclosing.getTypeInfo(name);
		}
		return variable;
	}
}
