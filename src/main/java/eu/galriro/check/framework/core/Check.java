package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a check class. Internal checks give only an {@link #id()} and take name, group, category
 * and enablement from {@code META-INF/check-mappings.tsv}; custom checks give {@link #name()},
 * {@link #groupName()} and {@link #categoryName()} here, and their id is their name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Check {

	/** The id of an internal check. */
	String id() default "";

	/** The readable name of a custom check. */
	String name() default "";

	/** The description; a Markdown file next to the check class takes precedence. */
	String description() default "";

	/** The group of a custom check. */
	String groupName() default "";

	/** The category of a custom check. */
	String categoryName() default "";

	/** The default enablement of a custom check. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;

	/** The languages the check analyzes. */
	ELanguage[] languages();

	/** The inputs the check needs beyond the tokens. */
	ECheckParameter[] parameters() default {};

	/** The kinds of elements the check runs on. */
	ECheckTarget[] target() default { ECheckTarget.CODE };

	/** The phases whose results the check reads. */
	Class<?>[] phases() default {};
}
