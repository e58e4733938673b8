/*
 * Checks the JavaScript feature parser's queries about where a function or statement is defined,
 * on a tree of real tokens built by LineEntityTrees. ROOT lays out an immediately invoked
 * function, a factory returning an object, a class, an assigned function, a describe call, an
 * AngularJS controller and a YUI module. The first test reaches entities by child position.
 * Further tests cover telling React components from ES5 constructors and getting a parser for each
 * language.
 */
package eu.galriro.check.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JavaScriptLanguageFeatureParserTest {

	private static final JavaScriptLanguageFeatureParser PARSER = LanguageFeatureParser.JAVASCRIPT;

	/**
	 * Top-level children by index: 0 the parenthesized call, 1 make, 2 Bar, 3 Assigned, 4
	 * describe, 5 the app.controller call, 6 the YUI module.
	 */
	private static final ShallowEntity ROOT = LineEntityTrees.build(ELanguage.JAVASCRIPT,
			"(                                  //STATEMENT|simple statement|(",
			"	function() {                    //METHOD|anonymous function",
			"		Foo = function() {          //METHOD|assigned function|Foo",
			"			this.x = 1;             //STATEMENT|simple statement",
			"		};",
			"		function helper() {         //METHOD|named function|helper",
			"			x = 1;                  //STATEMENT|simple statement",
			"		}",
			"	}",
			")();",
			"function make() {                  //METHOD|named function|make",
			"	return {                        //STATEMENT|simple statement|return",
			"		f: function() {             //METHOD|attribute function|f",
			"		}",
			"	};",
			"}",
			"class Bar {                        //TYPE|class|Bar",
			"	constructor() {                 //METHOD|constructor|constructor",
			"	}",
			"}",
			"Assigned = function() {            //METHOD|assigned function|Assigned",
			"};",
			"describe(\"suite\",                //STATEMENT|simple statement|describe",
			"	function() {                    //METHOD|anonymous function",
			"		it(\"works\");              //STATEMENT|simple statement",
			"	});",
			"app.controller(\"c\",              //STATEMENT|simple statement|app",
			"	function($scope) {              //METHOD|AngularJS controller",
			"		$scope.x = 1;               //STATEMENT|simple statement",
			"	});",
			"YUI.add(\"m\",                     //MODULE|YUI module",
			"	function() {                    //METHOD|anonymous function",
			"		y = 2;                      //STATEMENT|simple statement",
			"	});");

	/** The JavaScript queries on a tree of real tokens. */
	@Test
	void answersJavaScriptFeatureQueries() {
		List<ShallowEntity> top = ROOT.getChildren();
		// The anonymous function is the only child of the ( statement. Foo and helper are its
		// first and last children.
		ShallowEntity iife = top.getFirst().getChildren().getFirst();
		ShallowEntity foo = iife.getChildren().getFirst();
		ShallowEntity helper = iife.getChildren().getLast();
		assertTrue(PARSER.isTopLevelImmediatelyInvokedFunctionExpression(iife));
		// Foo, an assigned function that sets this.x, is a constructor. helper, a named function
		// that sets plain x, is not.
		assertTrue(PARSER.isConstructor(foo));
		assertFalse(PARSER.isConstructor(helper));
		// Of two statements at the same depth inside the immediately invoked function, the one in
		// Foo does not count and the one in helper does.
		assertFalse(PARSER.isDefinedInLowerLevelOfTopLevelImmediatelyInvokedFunctionExpression(
				foo.getChildren().getFirst()));
		assertTrue(PARSER.isDefinedInLowerLevelOfTopLevelImmediatelyInvokedFunctionExpression(
				helper.getChildren().getFirst()));
		// make's first child is the return statement, whose first child is f, the function in the
		// returned object.
		assertTrue(PARSER.isMethodDefinedInImmediatelyReturnedObject(top.get(1).getChildren().getFirst()
				.getChildren().getFirst()));
		// Bar's constructor method counts as a constructor, whereas Assigned, an assigned function
		// with an empty body, does not.
		assertTrue(PARSER.isConstructor(top.get(2).getChildren().getFirst()));
		assertFalse(PARSER.isConstructor(top.get(3)));
		// The function passed to describe is an argument of a call, not invoked at once. It is the
		// describe block, but the it statement inside it is not.
		assertFalse(PARSER.isTopLevelImmediatelyInvokedFunctionExpression(top.get(4).getChildren().getFirst()));
		assertTrue(PARSER.isDescribeBlock(top.get(4).getChildren().getFirst()));
		assertFalse(PARSER.isDescribeBlock(top.get(4).getChildren().getFirst().getChildren().getFirst()));
		// The statement inside the controller function counts as AngularJS code and not as YUI
		// code. The statement in the YUI.add function counts as YUI code.
		ShallowEntity angularStatement = top.get(5).getChildren().getFirst().getChildren().getFirst();
		assertTrue(PARSER.isDefinedInAngularJsMethod(angularStatement));
		assertFalse(PARSER.isDefinedInYuiModule(angularStatement));
		assertTrue(PARSER.isDefinedInYuiModule(top.get(6).getChildren().getFirst().getChildren().getFirst()));
	}

	/** A named function that returns a JSX element is a React component, not an ES5 constructor. */
	@Test
	void functionsReturningJsxAreNoConstructors() {
		// Both are named functions: App returns a JSX element, and Person assigns to this.name.
		List<ShallowEntity> functions = LineEntityTrees.build(ELanguage.JAVASCRIPT,
				"function App() {                                  //METHOD|named function|App",
				"	return <div className=\"app\">{n}</div>;   //STATEMENT|simple statement|return",
				"}",
				"function Person(name) {                           //METHOD|named function|Person",
				"	this.name = name;                          //STATEMENT|simple statement",
				"}").getChildren();
		assertFalse(PARSER.isES5ClassConstructor(functions.getFirst()));
		assertTrue(PARSER.isES5ClassConstructor(functions.getLast()));
	}

	/** getInstance hands out the shared parser of each supported language. */
	@Test
	void getsParsersByLanguage() {
		// Each listed language must have an instance that reports that same language.
		for (ELanguage language : Arrays.asList(ELanguage.ABAP, ELanguage.CPP, ELanguage.C, ELanguage.CS,
				ELanguage.JAVA, ELanguage.MATLAB, ELanguage.PYTHON, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
				ELanguage.JAVASCRIPT, ELanguage.VB)) {
			assertEquals(language, LanguageFeatureParser.getInstance(language).orElseThrow().getLanguage());
		}
		// Kotlin has no parser, so the result is empty rather than an exception.
		assertEquals(Optional.empty(), LanguageFeatureParser.getInstance(ELanguage.KOTLIN));
	}
}
