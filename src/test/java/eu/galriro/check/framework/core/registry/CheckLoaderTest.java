/*
 * Drives CheckLoader.loadFromClass over a sample check and small nested classes. Each nested class
 * isolates one loading rule through its @Check languages and parameters, its @CheckOption fields,
 * or its base type. A load yields a CheckInfo, null for classes the loader passes over, or a
 * CheckException whose message names only the class. Per the class comment, the internal checks
 * get their readable name, group and description from the test resource
 * META-INF/check-mappings.tsv.
 */
package eu.galriro.check.framework.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.option.FieldAnnotationBasedCheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.sample.SampleCheck;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests loading checks (internal ones are mapped in the test resource META-INF/check-mappings.tsv). */
class CheckLoaderTest {

	@Test
	void loadsCustomAndInternalChecks() throws CheckException {
		CheckInfo custom = CheckLoader.loadFromClass(SampleCheck.class);
		assertEquals("Sample check", custom.id());
		assertEquals("Samples", custom.group());
		assertEquals("Tests", custom.category());
		assertEquals(EFindingEnablement.RED, custom.defaultEnablement());
		assertEquals("From the annotation", custom.description());
		// Comparing List.copyOf of the key set also checks order, so the options map must keep
		// "limit" before "words".
		assertEquals(List.of("limit", "words"), List.copyOf(custom.options().keySet()));
		FieldAnnotationBasedCheckOption<?> limit = (FieldAnnotationBasedCheckOption<?>) custom.options().get("limit");
		// The default comes back boxed, and the option reports Integer, not int, as its type.
		assertEquals(3, limit.getDefaultValue());
		assertEquals(Integer.class, limit.getType());

		CheckInfo internal = CheckLoader.loadFromClass(Internal.class);
		assertEquals("T_INTERNAL", internal.id());
		assertEquals("Internal check", internal.readableName());
		assertEquals("Core", internal.group());
		// The description is taken verbatim from the mapping, Markdown and trailing newline
		// included.
		assertEquals("Described in **Markdown**.\n", internal.description());
		assertTrue(internal.options().isEmpty());
	}

	@Test
	void skipsUnannotatedAndIgnoredChecks() throws CheckException {
		// A class without @Check is not an error; the loader returns null.
		assertNull(CheckLoader.loadFromClass(Unannotated.class));
		// Ignored carries a valid-looking @Check and still yields null.
		assertNull(CheckLoader.loadFromClass(Ignored.class));
	}

	@Test
	void refusesBrokenChecks() {
		// Each class breaks one rule: a type-resolution parameter, CLANG without a Clang language,
		// an AST check listing Java, an unmapped id, a duplicate option name, an option without a
		// default, and a class that is not a check implementation.
		for (Class<?> check : List.of(TypeResolution.class, ClangWithoutClangLanguage.class, AstForJava.class,
				Missing.class, Duplicate.class, NullDefault.class, SampleCheck.NoGroup.class, SampleCheck.WithId.class,
				NoCheck.class)) {
			CheckException e = assertThrows(CheckException.class, () -> CheckLoader.loadFromClass(check));
			// The message is only the fixed prefix and the simple class name, so this assertion
			// cannot tell the causes apart.
			assertEquals("Could not load check class: " + check.getSimpleName(), e.getMessage());
		}
	}

	/** Base of the test checks. */
	public abstract static class TestCheck extends CheckImplementationBase {
		/**
		 * The loader only inspects the class, so execution does nothing.
		 */
		@Override
		public void execute() {
			// nothing to do
		}
	}

	/**
	 * Java plus C++ with CLANG loads, unlike the Kotlin-only CLANG check below.
	 */
	@Check(id = "T_INTERNAL", languages = { ELanguage.JAVA, ELanguage.CPP }, parameters = ECheckParameter.CLANG)
	public static class Internal extends TestCheck {
	}

	public static class Unannotated extends TestCheck {
	}

	@Check(id = "T_IGNORED", languages = ELanguage.JAVA)
	public static class Ignored extends TestCheck {
	}

	@Check(id = "T_TYPES", languages = ELanguage.JAVA, parameters = ECheckParameter.TYPE_RESOLUTION)
	public static class TypeResolution extends TestCheck {
	}

	@Check(id = "T_CLANG", languages = ELanguage.KOTLIN, parameters = ECheckParameter.CLANG)
	public static class ClangWithoutClangLanguage extends TestCheck {
	}

	@Check(id = "T_AST", languages = { ELanguage.KOTLIN, ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
	public static class AstForJava extends TestCheck {
	}

	/**
	 * Annotated exactly like Ignored yet expected to throw, so the annotation alone does not
	 * decide between null and an exception.
	 */
	@Check(id = "T_MISSING", languages = ELanguage.JAVA)
	public static class Missing extends TestCheck {
	}

	@Check(id = "T_DUPLICATE", languages = ELanguage.JAVA)
	public static class Duplicate extends TestCheck {
		@CheckOption(name = "size")
		int first = 1;

		/**
		 * Two fields declare the same option name "size", which makes the load fail.
		 */
		@CheckOption(name = "size")
		int second = 2;
	}

	@Check(id = "T_NULL", languages = ELanguage.JAVA)
	public static class NullDefault extends TestCheck {
		/**
		 * Without an initializer the default is null, which the loader rejects.
		 */
		@CheckOption(name = "name")
		String name;
	}

	/**
	 * Reuses the id of Internal but does not extend the check base class, which alone makes it
	 * fail.
	 */
	@Check(id = "T_INTERNAL", languages = ELanguage.JAVA)
	public static class NoCheck {
	}
}
