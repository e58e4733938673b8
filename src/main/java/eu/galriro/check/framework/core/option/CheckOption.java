package eu.galriro.check.framework.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as an option. The value the field holds in a new instance of the check
 * is the option's default and must not be null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The name of the option. */
	String name();
}
