/*
 * Tests the Matlab action parser by rendering each parsed tree as nested TYPE(children) text and
 * comparing it with an expected string. Every parse goes through a helper that also checks the
 * root's tokens against the scanned input with comments and continuations cut, so each case tests
 * token coverage as well as shape. Further tests cover control statements, error messages with
 * 1-based positions, and the queries of MatlabActionAstUtils on a parsed if statement.
 */
package eu.galriro.check.matlab;

import static eu.galriro.check.matlab.StateflowTestModel.scan;
import static eu.galriro.check.matlab.StateflowTestModel.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests of {@link MatlabActionParser} and {@link MatlabActionAstUtils}. */
class MatlabActionParserTest {

	/** Renders a tree: leaves as their text, inner nodes as TYPE(children). */
	private static String render(MatlabActionAstNode node) {
		// A node without children is a leaf and is shown by its token texts. Inner nodes show only
		// their type and rendered children, so operator and keyword tokens held by an inner node
		// do not appear.
		if (node.getChildren().isEmpty()) {
			return texts(node.getTokens());
		}
		return node.getType() + "("
				+ node.getChildren().stream().map(MatlabActionParserTest::render).collect(Collectors.joining(" "))
				+ ")";
	}

	private static String parse(String code) throws MatlabActionParserException {
		MatlabActionAstNode root = MatlabActionParser.parse(scan(code));
		// a node's tokens cover its children's tokens in source order
		assertEquals(texts(scan(code.replaceAll("(%|\\.\\.\\.)[^\\n]*", ""))), texts(root.getTokens()));
		return render(root);
	}

	/** Operator precedence and the node shapes the type resolver reads. */
	@Test
	void testExpressions() throws MatlabActionParserException {
		// Input and expected rendering alternate. The first case nests to the right with ||
		// weakest, then &&, |, & and == strongest. -2^2 puts the power under the unary minus. In
		// 1:n+1 < 2*k the range sits below + and above <, and ~a == b applies ~ before ==.
		List<String> cases = List.of( //
				"x = a || b && c | d & e == f",
				"STATEMENT_LIST(ASSIGNMENT(x BOOL_OPERATION(a BOOL_OPERATION(b BOOL_OPERATION(c BOOL_OPERATION(d COMPARISON(e f)))))))",
				"r = 1:n+1 < 2*k", "STATEMENT_LIST(ASSIGNMENT(r COMPARISON(RANGE(1 ADDITION(n 1)) MULTIPLICATION(2 k))))",
				"v = -2^2 - a .\\ b", "STATEMENT_LIST(ASSIGNMENT(v SUBTRACTION(UNARY_OPERATION(POWER(2 2)) DIVISION(a b))))",
				"r = x(end) .^ -2", "STATEMENT_LIST(ASSIGNMENT(r POWER(FUNCTION(x end) UNARY_OPERATION(2))))",
				"t = ~a == b", "STATEMENT_LIST(ASSIGNMENT(t COMPARISON(BOOL_OPERATION(a) b)))",
				"m.a.b += 3.5e2", "STATEMENT_LIST(ASSIGNMENT(CHAIN(CHAIN(m a) b) 3.5e2))",
				"a(1,:) = [1 2; 3 4]", "STATEMENT_LIST(ASSIGNMENT(FUNCTION(a 1 :) MATRIX(1 2 3 4)))",
				"x++; d = c{1}'", "STATEMENT_LIST(UNARY_OPERATION(x) ASSIGNMENT(d UNARY_OPERATION(FUNCTION(c 1))))",
				"f = @(x) x + 1", "STATEMENT_LIST(ASSIGNMENT(f FUNCTION_HANDLE(x ADDITION(x 1))))",
				"[~, i] = max(v)", "STATEMENT_LIST(ASSIGNMENT(MATRIX(~ i) FUNCTION(max v)))",
				"send(ev); after(3, sec) % c", "STATEMENT_LIST(FUNCTION(send ev) FUNCTION(after 3 sec))",
				"s = 'it''s' + ... more\n (true)", "STATEMENT_LIST(ASSIGNMENT(s ADDITION('it''s' PARENTHESIS(true))))");
		// Even indices are inputs and odd ones the expected trees; the input doubles as the
		// failure message.
		for (int i = 0; i < cases.size(); i += 2) {
			assertEquals(cases.get(i + 1), parse(cases.get(i)), cases.get(i));
		}
	}

	/** Blocks consume their own end; separators belong to the statement lists. */
	@Test
	void testStatements() throws MatlabActionParserException {
		// A for loop becomes one CONTROL_STATEMENT holding the loop assignment and the body's
		// statement list; its end adds no node.
		assertEquals("STATEMENT_LIST(CONTROL_STATEMENT(ASSIGNMENT(i RANGE(1 10)) STATEMENT_LIST(ASSIGNMENT(s ADDITION(s i)))))",
				parse("for i = 1:10\n  s = s + i;\nend"));
		// Conditions and branch bodies alternate inside one CONTROL_STATEMENT, and else gives a
		// body without a condition. Commas, semicolons and newlines all end statements.
		assertEquals("STATEMENT_LIST(CONTROL_STATEMENT(a STATEMENT_LIST(break) b STATEMENT_LIST(continue) STATEMENT_LIST(return)))",
				parse("if a, break, elseif b, continue\nelse return; end"));
		// A switch keeps the subject, each case value with its body, then the otherwise body. The
		// statement global a b is a leaf shown by its token texts.
		assertEquals("STATEMENT_LIST(CONTROL_STATEMENT(x 1 STATEMENT_LIST(ASSIGNMENT(y 2)) STATEMENT_LIST(global a b)))",
				parse("switch x\n case 1\n  y = 2;\n otherwise\n  global a b\nend"));
		// The catch identifier e sits between the try body and the catch body.
		assertEquals("STATEMENT_LIST(CONTROL_STATEMENT(STATEMENT_LIST(FUNCTION(f)) e STATEMENT_LIST(ASSIGNMENT(y 0))))",
				parse("try\n f();\ncatch e\n y = 0;\nend"));
	}

	/** Errors carry 1-based positions, or only a message at the end of input. */
	@Test
	void testErrors() {
		// When input runs out mid-expression, the message carries no position.
		MatlabActionParserException atEnd = assertThrows(MatlabActionParserException.class, () -> parse("x = (1 +"));
		assertEquals("Expected an expression at end of input", atEnd.getMessage());
		MatlabActionParserException command = assertThrows(MatlabActionParserException.class, () -> parse("hold on"));
		// Command syntax such as hold on is rejected; column 6 is the 1-based position of on.
		assertEquals("Expected end of statement before 'on' at line: 1, column: 6", command.getMessage());
		MatlabActionParserException bracket = assertThrows(MatlabActionParserException.class,
				() -> parse("y = 1;\n  z = ]"));
		// In the second line two spaces of indent and z = put ] at column 7.
		assertEquals("Unexpected ']' at line: 2, column: 7", bracket.getMessage());
		// A stray end and an if without end both fail.
		assertThrows(MatlabActionParserException.class, () -> parse("y = 1; end"));
		assertThrows(MatlabActionParserException.class, () -> parse("if x\n y = 1;"));
	}

	/** AST queries. */
	@Test
	void testAstQueries() throws MatlabActionParserException {
		MatlabActionAstNode root = MatlabActionParser.parse(scan("if a > 1 && b < 2\n  y = f(g(a)) + c;\nend"));
		// Both comparisons of the && condition are found, in source order.
		List<MatlabActionAstNode> comparisons = MatlabActionAstUtils.listComparisonNodes(root);
		assertEquals(List.of("a > 1", "b < 2"), comparisons.stream().map(node -> texts(node.getTokens())).toList());
		// Only the operator token of the binary node is returned, here >.
		assertEquals(">", texts(MatlabActionAstUtils.extractBinaryOperatorTokens(comparisons.get(0))));
		// breadth-first: not source order
		assertEquals(List.of("y", "c", "f", "g", "a"),
				MatlabActionAstUtils.listNodesOfEntityTypeRecursively(root.getChildren().get(0).getChildren().get(1),
						EMatlabActionEntityType.VARIABLE).stream().map(node -> texts(node.getTokens())).toList());
		// The root's first child is the if statement; its child 1 is the body list, whose first
		// child is the assignment to y.
		MatlabActionAstNode assignment = root.getChildren().get(0).getChildren().get(1).getChildren().get(0);
		// The assignment stands on the second source line, so node line numbers are 1-based.
		assertEquals(2, MatlabActionAstUtils.getLineNumberForAstNode(assignment));
	}
}
