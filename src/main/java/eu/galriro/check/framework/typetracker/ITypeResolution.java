package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Type information of an element, supplied by the host that runs the checks.
 */
@FunctionalInterface
public interface ITypeResolution {

	/**
	 * Returns the variables visible at the given statement or attribute entity; never null.
	 */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
