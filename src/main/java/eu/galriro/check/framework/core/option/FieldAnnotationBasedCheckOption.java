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
	 * Constructor. The check loader hands over the field, its default value and its type (boxed if
	 * primitive); only the annotation is kept, as nothing here reads the others.
	 */
	public FieldAnnotationBasedCheckOption(CheckOption annotation, Field field, T defaultValue, Class<?> type) {
		this.annotation = annotation;
	}

	@Override
	public String getName() {
		return annotation.name();
	}
}
