package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;

import java.util.List;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * Base class of all checks. The host creates a check, hands it its context with
 * {@link #setContext(ICheckContext)} and then calls {@link #execute()}; the check reports its
 * findings with {@link #buildFinding(String, TextRegionLocation)}.
 */
public abstract class CheckImplementationBase {

	/** The context of the element under analysis. */
	protected ICheckContext context;

	/** Hands the check the context of the element it analyzes next. */
	public void setContext(ICheckContext context) {
		// Each call replaces the context, so one instance can analyze several elements in turn.
		// The builders below read whichever context was set last.
		this.context = context;
	}

	/** Analyzes the element of the {@link #context}. */
	public abstract void execute() throws CheckException;

	/** Returns the code view the check reads; {@link ECodeViewOption#FILTERED} by default. */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/**
	 * Returns options beyond the check's option fields, for the check with the given readable name.
	 * None by default.
	 */
	public List<ICheckOption<?>> getAdditionalOptions(String readableCheckName) {
		return List.of();
	}

	/** Returns a location builder for the element of the context. */
	protected LocationBuilder buildLocation() {
		// Locations always use the original text view, whatever getCodeViewOption returns, because
		// token offsets refer to the original text.
		return new LocationBuilder(new LocationBuilderBase(context.getUniformPath()),
				ECodeViewOption.ETextViewOption.ORIGINAL);
	}

	/** Returns a builder for a finding with the given message and location. */
	protected FindingBuilder buildFinding(String message, TextRegionLocation location) {
		return new FindingBuilder(context, message, location);
	}

	/** Creates an instance of the given check class through its no-argument constructor. */
	public static CheckImplementationBase createInstance(Class<?> checkClass) throws CheckException {
		try {
			// A class that is not a check, is abstract, lacks a no-argument constructor or throws
			// while constructing ends up as a CheckException that keeps the cause.
			return checkClass.asSubclass(CheckImplementationBase.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new CheckException("Could not create an instance of check " + checkClass.getName(), e);
		}
	}
}
