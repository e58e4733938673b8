package eu.galriro.check.framework.core.option;

import java.lang.reflect.Field;

/**
 * A check option declared by a {@link CheckOption} field of the check.
 *
 * @param <T> the type of the option's value
 */
public class FieldAnnotationBasedCheckOption<T> implements ICheckOption<T> {

	private final CheckOption annotation;

	/**
	 * Fixed at construction; reassigning the field in a check instance does not alter it.
	 */
	private final T defaultValue;

	private final Class<?> type;

	/**
	 * Constructor. The check loader hands over the field, its default value and its type (boxed if
	 * primitive).
	 */
	public FieldAnnotationBasedCheckOption(CheckOption annotation, Field field, T defaultValue, Class<?> type) {
		this.annotation = annotation;
		this.defaultValue = defaultValue;
		this.type = type;
	}

	@Override
	public String getName() {
		// Read from the annotation on each call, so it is exactly the name given in CheckOption.
		return annotation.name();
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}

	/** Returns the type of the option's value, boxed if the field is primitive. */
	public Class<?> getType() {
		return type;
	}
}
