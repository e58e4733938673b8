package eu.galriro.check.framework.core.option;

/**
 * An option of a check, which the user can configure.
 *
 * @param <T> the type of the option's value
 */
public interface ICheckOption<T> {

	/** Returns the name of the option, unique within its check. */
	String getName();

	/** Returns the value the option has unless the user configures it. */
	T getDefaultValue();
}
