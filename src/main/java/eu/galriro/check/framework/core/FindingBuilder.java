package eu.galriro.check.framework.core;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * Builds a finding of a check and hands it to the check's context.
 */
public class FindingBuilder {

	private final ICheckContext context;
	private final String message;
	private final TextRegionLocation location;

	/** Constructor. */
	FindingBuilder(ICheckContext context, String message, TextRegionLocation location) {
		this.context = context;
		this.message = message;
		this.location = location;
	}

	/** Hands the finding to the context. */
	public void createAndStore() throws CheckException {
		// Nothing is stored before this call. Every call hands the same finding to the context
		// again, so call it once per finding.
		context.storeFinding(message, location);
	}
}
