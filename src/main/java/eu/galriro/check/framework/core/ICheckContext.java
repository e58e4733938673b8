package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ITokenElementContext;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * The context the host hands to a check (see {@link CheckImplementationBase#setContext}): the
 * element under analysis and the place where the check's findings go.
 */
public interface ICheckContext extends ITokenElementContext {

	/** Stores a finding with the given message at the given location. */
	void storeFinding(String message, TextRegionLocation location) throws CheckException;
}
