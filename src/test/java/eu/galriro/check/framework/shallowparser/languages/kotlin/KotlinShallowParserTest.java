/*
 * Runs the Kotlin shallow parser on whole Kotlin sources and compares the printed entity tree with
 * an expected text block. Each line gives type, subtype, name and source line range, indented two
 * spaces per nesting level.
 */
package eu.galriro.check.framework.shallowparser.languages.kotlin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.example.PrintEntityTree;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import org.junit.jupiter.api.Test;

/** Tests the Kotlin shallow parser on real Kotlin code. */
class KotlinShallowParserTest {

	/** Parses the code (comments removed) with the factory's parser and returns the entity tree. */
	private static String parse(String code) throws ShallowParserException {
		// Line numbers in the result count from 1 at the first line of the given code.
		return PrintEntityTree.entityTree(code, ELanguage.KOTLIN, "test");
	}

	/**
	 * Covers a file annotation, a data class with constructor properties, accessors and a
	 * companion object, an interface, an extension property and function, and if, try, do-while,
	 * lambda and when expressions.
	 */
	@Test
	void parsesTypesPropertiesFunctionsAndExpressions() throws ShallowParserException {
		// val and var parameters of the primary constructor become properties of the class. get
		// and set accessors, even 'private set' with no body, are method children of their
		// property. The companion object is a type named object. Extension members keep the
		// receiver in the name, as in Point.shifted, and a top-level fun has the subtype function.
		// The if expression nests in its local variable, with else as a sibling. A bare block '{ p
		// -> ... }' is a lambda. When cases are META entities with their branch as child.
		assertEquals("""
				META: annotation: JvmName (lines 1-1)
				META: package: demo (lines 2-2)
				META: annotation: Suppress (lines 4-4)
				TYPE: class: Point (lines 5-15)
				  ATTRIBUTE: property: x (lines 5-5)
				  ATTRIBUTE: property: y (lines 5-5)
				  ATTRIBUTE: property: label (lines 6-8)
				    METHOD: method: get (lines 7-7)
				      STATEMENT: simple statement: field (lines 7-7)
				    METHOD: method: set (lines 8-8)
				  TYPE: object: object (lines 10-12)
				    ATTRIBUTE: property: ORIGIN (lines 11-11)
				  METHOD: method: compareTo (lines 14-14)
				    STATEMENT: simple statement: x (lines 14-14)
				TYPE: interface: Named (lines 17-19)
				  ATTRIBUTE: property: name (lines 18-18)
				ATTRIBUTE: property: List<Point>.first (lines 21-21)
				  METHOD: method: get (lines 21-21)
				    STATEMENT: simple statement: this (lines 21-21)
				META: annotation: Marker (lines 23-23)
				METHOD: function: Point.shifted (lines 23-42)
				  STATEMENT: local variable: sign (lines 24-24)
				    STATEMENT: if: null (lines 24-24)
				      STATEMENT: simple statement: 1 (lines 24-24)
				    STATEMENT: else: null (lines 24-24)
				      STATEMENT: simple statement: - (lines 24-24)
				  STATEMENT: try: null (lines 25-27)
				    STATEMENT: simple statement: check (lines 26-26)
				  STATEMENT: catch: null (lines 27-29)
				    STATEMENT: simple statement: println (lines 28-28)
				  STATEMENT: finally: null (lines 29-31)
				    STATEMENT: simple statement: println (lines 30-30)
				  STATEMENT: do while: null (lines 32-34)
				    STATEMENT: simple statement: y (lines 33-33)
				  METHOD: lambda: null (lines 35-37)
				    STATEMENT: simple statement: println (lines 36-36)
				  STATEMENT: simple statement: return (lines 38-41)
				    STATEMENT: when: null (lines 38-41)
				      META: case: y (lines 39-39)
				        STATEMENT: simple statement: copy (lines 39-39)
				      META: else: null (lines 40-40)
				        STATEMENT: simple statement: this (lines 40-40)
				""", parse("""
				@file:JvmName("Util")
				package demo

				@Suppress("unused")
				data class Point(val x: Int, var y: Int = 0) : Comparable<Point> {
				    var label: String = ""
				        get() = field.uppercase()
				        private set

				    companion object {
				        const val ORIGIN = 0
				    }

				    override fun compareTo(other: Point): Int = x - other.x
				}

				interface Named {
				    val name: String
				}

				val List<Point>.first: Point get() = this[0]

				private fun @receiver:Marker Point.shifted(): Point {
				    val sign = if (x > 0) 1 else -1
				    try {
				        check(sign != 0)
				    } catch (e: IllegalStateException) {
				        println(e)
				    } finally {
				        println("done")
				    }
				    do {
				        y++
				    } while (y < 3)
				    { p ->
				        println(p)
				    }
				    return when {
				        y > 2 -> copy(y = 0)
				        else -> this
				    }
				}
				"""));
	}

	@Test
	void statementsEndAtLineEndsUnlessTheExpressionContinues() throws ShallowParserException {
		// several modifiers before fun and a where clause after it; a statement goes on after a line that ends with '='
		// or an operator or before one that starts with '?:'; a try expression's block takes the line end, ending it
		assertEquals("""
				TYPE: class: Job (lines 1-14)
				  ATTRIBUTE: property: limit (lines 2-3)
				  METHOD: method: run (lines 4-4)
				  METHOD: method: toString (lines 5-13)
				    STATEMENT: local variable: r (lines 6-8)
				      STATEMENT: try: null (lines 6-6)
				        STATEMENT: simple statement: run (lines 6-6)
				      STATEMENT: catch: null (lines 6-8)
				        STATEMENT: simple statement: 0 (lines 7-7)
				    STATEMENT: local variable: name (lines 9-10)
				    STATEMENT: simple statement: return (lines 11-12)
				""", parse("""
				abstract class Job {
				    val limit =
				        compute()
				    abstract suspend fun <T> run(x: T): Int where T : Number
				    override fun toString(): String {
				        val r = try { run() } catch (e: Exception) {
				            0
				        }
				        val name = label()
				            ?: "none"
				        return name +
				            r
				    }
				}
				"""));
	}
}
