/*
 * Runs the Dart shallow parser on whole Dart sources and compares the printed entity tree with an
 * expected text block. Each line of that text gives entity type, subtype, name and the first and
 * last source line. Nesting adds two spaces of indentation per level. A mismatch therefore points
 * to the entity and line where the parser's output differs.
 */
package eu.galriro.check.framework.shallowparser.languages.dart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.example.PrintEntityTree;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import org.junit.jupiter.api.Test;

/** Tests the Dart shallow parser on real Dart code. */
class DartShallowParserTest {

	/** Parses the code (comments removed) with the factory's parser and returns the entity tree. */
	private static String parse(String code) throws ShallowParserException {
		// Line numbers in the result count from 1 at the first line of the given code.
		return PrintEntityTree.entityTree(code, ELanguage.DART, "test");
	}

	/**
	 * The expected tree shows that 'on FormatException catch (e)' and a bare catch both give catch
	 * entities, each a sibling of try and finally that starts on the line of the closing '}'
	 * before it. else if is its own entity between if and else. A lambda passed to forEach hangs
	 * under the statement that calls it.
	 */
	@Test
	void parsesLibraryTypesMembersAndStatements() throws ShallowParserException {
		// An annotation such as @override is a META sibling placed before its method, not its
		// parent. An abstract getter like 'double get area;' is a method with no children. The
		// named constructor Circle.unit is reported under the class name Circle. An expression
		// body after => becomes one simple statement named by its first token. Switch-statement
		// cases are siblings of the statements that follow them, while a switch expression is
		// nested in the local variable it initializes.
		assertEquals("""
				META: library: shapes (lines 1-1)
				META: import: 'dart:math' (lines 3-3)
				META: part: 'extra.dart' (lines 4-4)
				TYPE: enum: Color (lines 6-6)
				  ATTRIBUTE: enum literal: red (lines 6-6)
				  ATTRIBUTE: enum literal: green (lines 6-6)
				  ATTRIBUTE: enum literal: blue (lines 6-6)
				TYPE: class: Shape (lines 8-14)
				  ATTRIBUTE: attribute: name (lines 9-9)
				  METHOD: method: Shape (lines 10-10)
				  METHOD: method: area (lines 11-11)
				  META: annotation: override (lines 12-12)
				  METHOD: method: toString (lines 13-13)
				    STATEMENT: simple statement: '$name: $area' (lines 13-13)
				TYPE: class: Circle (lines 16-21)
				  ATTRIBUTE: attribute: radius (lines 17-17)
				  METHOD: method: Circle (lines 18-18)
				  METHOD: method: area (lines 19-19)
				    STATEMENT: simple statement: pi (lines 19-19)
				  METHOD: method: Circle (lines 20-20)
				TYPE: extension: Describe (lines 23-27)
				  METHOD: method: describe (lines 24-26)
				    STATEMENT: simple statement: return (lines 25-25)
				METHOD: method: label (lines 29-51)
				  STATEMENT: local variable: s (lines 30-33)
				    STATEMENT: switch expression: switch (lines 30-33)
				      META: case: Color.red (lines 31-31)
				      STATEMENT: expression: null (lines 31-31)
				      META: case: _ (lines 32-32)
				      STATEMENT: expression: null (lines 32-32)
				  STATEMENT: switch: null (lines 34-40)
				    META: case: Color.red (lines 35-35)
				    STATEMENT: simple statement: print (lines 36-36)
				    STATEMENT: simple statement: break (lines 37-37)
				    META: default: null (lines 38-38)
				    STATEMENT: simple statement: print (lines 39-39)
				  STATEMENT: try: null (lines 41-43)
				    STATEMENT: simple statement: compute (lines 42-42)
				  STATEMENT: catch: null (lines 43-45)
				    STATEMENT: simple statement: print (lines 44-44)
				    STATEMENT: simple statement: log (lines 44-44)
				  STATEMENT: catch: null (lines 45-47)
				    STATEMENT: simple statement: rethrow (lines 46-46)
				  STATEMENT: finally: null (lines 47-49)
				    STATEMENT: simple statement: print (lines 48-48)
				  STATEMENT: simple statement: return (lines 50-50)
				METHOD: method: main (lines 53-69)
				  STATEMENT: local variable: shapes (lines 54-54)
				  STATEMENT: simple statement: shapes (lines 55-57)
				    METHOD: lambda: null (lines 55-57)
				      STATEMENT: simple statement: print (lines 56-56)
				  STATEMENT: local variable: areas (lines 58-58)
				    METHOD: lambda: null (lines 58-58)
				  STATEMENT: for: null (lines 59-67)
				    STATEMENT: if: null (lines 60-62)
				      STATEMENT: simple statement: print (lines 61-61)
				    STATEMENT: else if: null (lines 62-64)
				      STATEMENT: simple statement: print (lines 63-63)
				    STATEMENT: else: null (lines 64-66)
				      STATEMENT: simple statement: print (lines 65-65)
				  STATEMENT: simple statement: await (lines 68-68)
				""", parse("""
				library shapes;

				import 'dart:math';
				part 'extra.dart';

				enum Color { red, green, blue }

				abstract class Shape {
				  final String name;
				  Shape(this.name);
				  double get area;
				  @override
				  String toString() => '$name: $area';
				}

				class Circle extends Shape {
				  final double radius;
				  Circle(this.radius) : super('circle');
				  double get area => pi * radius * radius;
				  Circle.unit() : this(1.0);
				}

				extension Describe on Shape {
				  String describe() {
				    return 'Shape $name';
				  }
				}

				int label(Color c) {
				  final s = switch (c) {
				    Color.red => 1,
				    _ => 2,
				  };
				  switch (c) {
				    case Color.red:
				      print('red');
				      break;
				    default:
				      print('other');
				  }
				  try {
				    compute();
				  } on FormatException catch (e) {
				    print(e); log(e);
				  } catch (e) {
				    rethrow;
				  } finally {
				    print('done');
				  }
				  return s;
				}

				void main() async {
				  var shapes = [Circle(1.0), Circle.unit()];
				  shapes.forEach((s) {
				    print(s.describe());
				  });
				  var areas = shapes.map((s) => s.area).toList();
				  for (var a in areas) {
				    if (a > 1) {
				      print(a);
				    } else if (a < 0) {
				      print('neg');
				    } else {
				      print('small');
				    }
				  }
				  await Future.delayed(Duration(seconds: 1));
				}
				"""));
	}

	/**
	 * Covers a typedef, a mixin, const and factory constructors, static and late fields, getters
	 * and setters, an operator, loops in an async method, and arrow bodies.
	 */
	@Test
	void parsesConstructorsGettersAndAsyncCode() throws ShallowParserException {
		// The show combinator is folded into the import's name, with its tokens joined without
		// spaces. The typedef comes out as a simple statement, not a type. The factory
		// Counter.fromJson is named Counter. 'operator ==' is a method with subtype operator and
		// no name. set value, get stats and get squared are methods named after the property.
		// await for is reported as for and do-while as do. The braceless 'if (...) continue;'
		// keeps continue as its child.
		assertEquals("""
				META: import: 'package:flutter/material.dart' (lines 1-1)
				META: import: 'dart:async'showFuture (lines 2-2)
				STATEMENT: simple statement: Callback (lines 4-4)
				TYPE: mixin: Logger (lines 6-8)
				  METHOD: method: log (lines 7-7)
				    STATEMENT: simple statement: print (lines 7-7)
				TYPE: class: Counter (lines 10-54)
				  METHOD: method: Counter (lines 11-11)
				  ATTRIBUTE: attribute: start (lines 12-12)
				  ATTRIBUTE: attribute: title (lines 13-13)
				  ATTRIBUTE: attribute: history (lines 14-14)
				  METHOD: method: stats (lines 15-15)
				  METHOD: method: value (lines 16-18)
				    STATEMENT: simple statement: history (lines 17-17)
				  METHOD: method: Counter (lines 20-22)
				    STATEMENT: simple statement: return (lines 21-21)
				  META: annotation: override (lines 24-24)
				  METHOD: method: createState (lines 25-25)
				    STATEMENT: simple statement: _CounterState (lines 25-25)
				  METHOD: method: load (lines 27-39)
				    STATEMENT: local variable: data (lines 28-28)
				    STATEMENT: for: null (lines 29-32)
				      STATEMENT: if: null (lines 30-30)
				        STATEMENT: simple statement: continue (lines 30-30)
				      STATEMENT: simple statement: history (lines 31-31)
				    STATEMENT: while: null (lines 33-35)
				      STATEMENT: simple statement: history (lines 34-34)
				    STATEMENT: for: null (lines 36-38)
				      STATEMENT: simple statement: print (lines 37-37)
				  METHOD: method: compute (lines 41-48)
				    STATEMENT: local variable: f (lines 42-42)
				      METHOD: lambda: null (lines 42-42)
				    STATEMENT: local variable: total (lines 43-43)
				    STATEMENT: do: null (lines 44-46)
				      STATEMENT: simple statement: total (lines 45-45)
				    STATEMENT: simple statement: return (lines 47-47)
				  METHOD: method: of (lines 50-50)
				    STATEMENT: simple statement: e (lines 50-50)
				  METHOD: operator: null (lines 51-51)
				  METHOD: method: squared (lines 52-52)
				    STATEMENT: simple statement: start (lines 52-52)
				  METHOD: method: show (lines 53-53)
				    STATEMENT: simple statement: hide (lines 53-53)
				METHOD: method: main (lines 56-56)
				  STATEMENT: simple statement: runApp (lines 56-56)
				""", parse("""
				import 'package:flutter/material.dart';
				import 'dart:async' show Future;

				typedef Callback = void Function(int);

				mixin Logger on Object {
				  void log(String msg) => print(msg);
				}

				class Counter extends StatefulWidget with Logger {
				  const Counter({super.key, this.start = 0});
				  final int start;
				  static const String title = 'Counter';
				  late final List<int> history;
				  Map<String, int> get stats => {'a': 1, 'b': 2};
				  set value(int v) {
				    history.add(v);
				  }

				  factory Counter.fromJson(Map<String, dynamic> json) {
				    return Counter(start: json['start'] as int);
				  }

				  @override
				  State<Counter> createState() => _CounterState();

				  Future<void> load() async {
				    final data = await fetch();
				    for (final item in data) {
				      if (item == null) continue;
				      history.add(item);
				    }
				    while (history.length > 10) {
				      history.removeAt(0);
				    }
				    await for (final x in stream()) {
				      print(x);
				    }
				  }

				  int compute(int x) {
				    final f = (int y) => y * 2;
				    var total = 0;
				    do {
				      total += f(x);
				    } while (total < 100);
				    return total > 0 ? total : -total;
				  }

				  static Counter of(Element e) => e.counter;
				  bool operator ==(Object other) => other is Counter;
				  int get squared => start * start;
				  void show() => hide();
				}

				void main() => runApp(Counter());
				"""));
	}

	/**
	 * Both on clauses name their exception type with a prefix and a dot.
	 */
	@Test
	void parsesCatchClausesWithPrefixedExceptionTypes() throws ShallowParserException {
		// An on clause with catch is reported as catch, while 'on io.HttpException' without catch
		// gets the subtype on. Each clause is a sibling of try and starts on the line of the '}'
		// that closes the previous block.
		assertEquals("""
				METHOD: method: read (lines 1-10)
				  STATEMENT: try: null (lines 2-4)
				    STATEMENT: simple statement: open (lines 3-3)
				  STATEMENT: catch: null (lines 4-7)
				    STATEMENT: simple statement: print (lines 5-5)
				    STATEMENT: simple statement: retry (lines 6-6)
				  STATEMENT: on: null (lines 7-9)
				    STATEMENT: simple statement: print (lines 8-8)
				""", parse("""
				void read() {
				  try {
				    open();
				  } on io.FileSystemException catch (e) {
				    print(e);
				    retry();
				  } on io.HttpException {
				    print('http');
				  }
				}
				"""));
	}
}
