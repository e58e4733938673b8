/*
 * Checks the format-string analysis of JavaFormatStrategies on parameter lists built by params.
 * Entry 0 is the format string argument and later entries are the call's arguments. The expected
 * findings cover too few arguments, unused arguments named by their index in the parameter list,
 * and printf backreferences with nothing to refer to.
 */
package eu.galriro.check.base.string_interpolation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.base.string_interpolation.FormatStrategy.LastParameterType;
import eu.galriro.check.base.string_interpolation.MethodCallFinding.ParameterListIndexFinding;
import eu.galriro.check.base.string_interpolation.MethodCallFinding.WholeCallFinding;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the analysis of format strings and their arguments. */
class JavaFormatStrategiesTest {

	/** Returns the parameter list of a call: the format string literal, then the given arguments. */
	private static List<List<IToken>> params(String... arguments) {
		// Each argument is scanned on its own as Java, and the order is kept, so a list index
		// equals the parameter index reported in ParameterListIndexFinding.
		return Arrays.stream(arguments).map(argument -> ScannerUtils.getTokens(argument, ELanguage.JAVA, "")).toList();
	}

	@Test
	void checksLoggerCallsOfAllThreeSyntaxes() throws CheckException {
		// "{} and {}" needs two arguments but only "a" follows the format string, giving 1/2.
		assertEquals(List.of(new WholeCallFinding("Not enough arguments: Found only 1/2 expected arguments to format string")),
				JavaFormatStrategies.LOG4J.handleCall("{} and {}", params("\"{} and {}\"", "a"), LastParameterType.BASIC_TYPE));
		// The quoted '{1}' is literal text, {0} uses a, and the trailing e is accepted because the
		// last parameter is an exception.
		assertEquals(List.of(), JavaFormatStrategies.LOG4J.handleCall("'{1}' {0}", params("f", "a", "e"),
				LastParameterType.EXCEPTION));
		// {0} consumes only a, so b.c() at index 2 is unused; a basic-type last parameter is not
		// excused.
		assertEquals(List.of(new ParameterListIndexFinding("Parameter `b.c()` not used in format string", 2)),
				JavaFormatStrategies.LOG4J.handleCall("{0}", params("f", "a", "b.c()"), LastParameterType.BASIC_TYPE));
		// In printf syntax %s takes a, %<s reuses it, %2$s takes b, and %n and %% take no
		// argument, so nothing is reported.
		assertEquals(List.of(), JavaFormatStrategies.LOG4J.handleCall("%s %<s %2$s%n 100%%", params("f", "a", "b"),
				LastParameterType.NO_LAST_PARAMETER));
	}

	@Test
	void checksPrintfSpecifiers() {
		// %<s has no earlier specifier, so the finding is at index 0, the format string. %3$d
		// needs three arguments but only one is given, and a at index 1 is never consumed. The
		// findings are compared as an ordered list.
		assertEquals(List.of(new ParameterListIndexFinding("Backreference with <, but there is no first specifier", 0),
				new WholeCallFinding("Not enough arguments: Found only 1/3 expected arguments to format string"),
				new ParameterListIndexFinding("Parameter `a` not used in format string", 1)),
				new JavaFormatStrategies.PrintfFormatStrategy(false).handleCall("%<s %3$d", params("f", "a"),
						LastParameterType.UNKNOWN));
	}

	@Test
	void recognizesFormatStrings() {
		// The quoted '{0}' is dropped entirely, and the doubled quote in it''s becomes a single
		// quote.
		assertEquals(" {1} it's", MessageFormatUtils.removeEscapedFromMessageFormatString("'{0}' {1} it''s"));
		assertTrue(JavaFormatStrategies.looksLikeAFormatString("at {}"));
		assertFalse(JavaFormatStrategies.looksLikeAFormatString("100 percent"));
	}
}
