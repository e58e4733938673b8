/*
 * Checks PrintEntityTree.entityTree on the Kotlin sample file. The expected text has one line per
 * entity: type, subtype, name (or null), and line range, in pre-order, indented two spaces per
 * nesting level. It pins down how the Kotlin shallow parser nests class bodies, enum literals,
 * if/else, a lambda inside a statement, and when branches inside a local variable.
 */
package eu.galriro.check.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Tests the example on its sample, a Kotlin file (packages, imports, classes, properties, functions, when). */
class PrintEntityTreeTest {

	@Test
	void printsTheEntityTreeOfTheKotlinSample() throws IOException, ShallowParserException {
		// The path is relative to the working directory, and its string form is passed on as the
		// file path.
		Path sample = Path.of("example/Sample.kt");
		// The if ends on the same line as the else that follows it. The when is a child of the
		// local variable size, and the lambda is a child of the statement that calls it.
		assertEquals("""
				META: package: example.shapes (lines 1-1)
				META: import: kotlin.math.PI (lines 3-3)
				TYPE: class: Shape (lines 6-18)
				  ATTRIBUTE: property: name (lines 6-6)
				  METHOD: method: area (lines 7-7)
				  TYPE: class: Circle (lines 9-11)
				    ATTRIBUTE: property: radius (lines 9-9)
				    METHOD: method: area (lines 10-10)
				      STATEMENT: simple statement: PI (lines 10-10)
				  TYPE: class: Square (lines 13-17)
				    ATTRIBUTE: property: side (lines 13-13)
				    METHOD: method: area (lines 14-16)
				      STATEMENT: simple statement: return (lines 15-15)
				TYPE: enum class: Size (lines 20-20)
				  ATTRIBUTE: enum literal: SMALL (lines 20-20)
				  ATTRIBUTE: enum literal: LARGE (lines 20-20)
				METHOD: method: classify (lines 22-30)
				  STATEMENT: local variable: area (lines 23-23)
				  STATEMENT: if: null (lines 24-27)
				    STATEMENT: simple statement: println (lines 25-25)
				    STATEMENT: simple statement: return (lines 26-26)
				  STATEMENT: else: null (lines 27-29)
				    STATEMENT: simple statement: return (lines 28-28)
				METHOD: method: main (lines 32-41)
				  STATEMENT: local variable: shapes (lines 33-33)
				  STATEMENT: simple statement: shapes (lines 34-40)
				    METHOD: lambda: null (lines 34-40)
				      STATEMENT: local variable: size (lines 35-38)
				        STATEMENT: when: null (lines 35-38)
				          META: case: Size (lines 36-36)
				            STATEMENT: simple statement: "small" (lines 36-36)
				          META: else: null (lines 37-37)
				            STATEMENT: simple statement: "large" (lines 37-37)
				      STATEMENT: simple statement: println (lines 39-39)
				""", PrintEntityTree.entityTree(Files.readString(sample), ELanguage.KOTLIN, sample.toString()));
	}
}
