/*
 * Checks HardcodedParameterEvaluator against a marked Java class whose method passes different
 * kinds of first argument to use(...). Each statement from use(b) onward is evaluated with its
 * first argument and TYPES, and the results are joined into one string of T/F flags in source
 * order. getDeferredVariableFromDefinition is tested separately on plain token lists.
 */
package eu.galriro.check.framework.util.clike;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

/** Tests {@link HardcodedParameterEvaluator} on a Java class. */
class HardcodedParameterEvaluatorTest {

	/**
	 * The entity argument is ignored, so every lookup sees the same scope: a and b as String,
	 * chars as char[], bytes as byte[].
	 */
	private static final ITypeResolution TYPES = entity -> new ScopedTypeLookup(null,
			List.of(new TypedVariable("a", "String"), new TypedVariable("b", "String"),
					new TypedVariable("chars", "char[]"), new TypedVariable("bytes", "byte[]")));

	/**
	 * Expected flags, in order: b (built from a literal through a.trim()), bytes, the literal
	 * concatenation, OTHER and "pre" + OTHER are hardcoded. param, chars (passed to fill), the
	 * non-final mutable, empty, d (reassigned in the if), new String() and an empty argument list
	 * are not.
	 */
	private static final String CODE = """
			«TYPE/class/C|class C {
			«ATTRIBUTE/attribute/KEY|private static final String KEY = "secret";»
			«ATTRIBUTE/attribute/OTHER|private static final String OTHER = KEY;»
			«ATTRIBUTE/attribute/mutable|private String mutable = "x";»
			«METHOD/method/m|void m(String param) {
			«STATEMENT/local variable|String a = "abc";»
			«STATEMENT/local variable|String b = a.trim();»
			«STATEMENT/local variable|char[] chars = {'a'};»
			«STATEMENT/local variable|byte[] bytes = {1};»
			«STATEMENT/simple statement|fill(x, chars);»
			«STATEMENT/local variable|String empty = "";»
			«STATEMENT/local variable|String d = "1";»
			«STATEMENT/if|if (c) { «STATEMENT/simple statement|d = "2";» }»
			«STATEMENT/simple statement|use(b);»
			«STATEMENT/simple statement|use(bytes);»
			«STATEMENT/simple statement|use("lit" + "eral");»
			«STATEMENT/simple statement|use(OTHER);»
			«STATEMENT/simple statement|use("pre" + OTHER);»
			«STATEMENT/simple statement|use(param);»
			«STATEMENT/simple statement|use(chars);»
			«STATEMENT/simple statement|use(mutable);»
			«STATEMENT/simple statement|use(empty);»
			«STATEMENT/simple statement|use(d);»
			«STATEMENT/simple statement|use(new String());»
			«STATEMENT/simple statement|use();»
			}»
			}»""";

	@Test
	void hardcodedArguments() {
		// Child 3 of the class is method m, after the three attributes.
		ShallowEntity method = MarkedEntityTrees.parse(CODE, ELanguage.JAVA).getFirst().getChildren().get(3);
		// The first statement whose start line exceeds 13 is use(b), which yields twelve flags for
		// the twelve statements through use().
		String results = method.getChildren().stream().filter(statement -> statement.getStartLine() > 13)
				.map(statement -> {
					// Index 0 selects the call at the start of the statement. For use() the list
					// is empty, so the evaluator gets an empty argument.
					List<List<eu.galriro.check.framework.scanner.IToken>> arguments = CLikeCheckUtils
							.getMethodArguments(statement, 0);
					boolean hardcoded = new HardcodedParameterEvaluator(statement,
							arguments.isEmpty() ? List.of() : arguments.getFirst(), TYPES).isHardcodedExpression();
					return hardcoded ? "T" : "F";
				}).collect(Collectors.joining());
		assertEquals("TTTTTFFFFFFF", results);
	}

	@Test
	void deferredVariable() {
		// A definition that is a call on one variable yields that variable. Expressions mixing a
		// literal or two variables yield empty.
		assertEquals(Optional.of("a"), HardcodedParameterEvaluator
				.getDeferredVariableFromDefinition(ScannerUtils.getTokens("a.trim()", ELanguage.JAVA, "t")));
		assertEquals(Optional.empty(), HardcodedParameterEvaluator
				.getDeferredVariableFromDefinition(ScannerUtils.getTokens("1 + y", ELanguage.JAVA, "t")));
		assertEquals(Optional.empty(), HardcodedParameterEvaluator
				.getDeferredVariableFromDefinition(ScannerUtils.getTokens("x + y", ELanguage.JAVA, "t")));
	}
}
