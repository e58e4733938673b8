package eu.galriro.check.sample;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

/** A custom check (outside the internal packages) for the check loader tests. */
@Check(name = "Sample check", groupName = "Samples", categoryName = "Tests", description = "From the annotation",
		defaultEnablement = EFindingEnablement.RED, languages = ELanguage.KOTLIN,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SampleCheck extends CheckImplementationBase {

	/**
	 * The two options differ in visibility and type: a private int with default 3 and a protected
	 * list.
	 */
	@CheckOption(name = "limit")
	private int limit = 3;

	@CheckOption(name = "words")
	protected List<String> words = List.of("a");

	/**
	 * Empty: only the annotations and options are used.
	 */
	@Override
	public void execute() {
		// nothing to do
	}

	/** A custom check that wrongly declares an id. */
	@Check(id = "X", name = "With id", groupName = "Samples", categoryName = "Tests", languages = ELanguage.KOTLIN)
	public static class WithId extends SampleCheck {
	}

	/** A custom check without group. */
	@Check(name = "No group", categoryName = "Tests", languages = ELanguage.KOTLIN)
	public static class NoGroup extends SampleCheck {
	}
}
