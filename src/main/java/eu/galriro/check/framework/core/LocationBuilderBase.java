package eu.galriro.check.framework.core;

/**
 * The part of a {@link LocationBuilder} that does not depend on a text view: the uniform path of
 * the element.
 */
public class LocationBuilderBase {

	private final String uniformPath;

	/** Constructor. */
	public LocationBuilderBase(String uniformPath) {
		// The path is stored as given; LocationBuilder copies it out when constructed.
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}
}
