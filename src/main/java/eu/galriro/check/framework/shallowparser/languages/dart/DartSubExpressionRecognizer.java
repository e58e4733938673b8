/*
 * Sets up three rules in the constructor, and each hands a Dart sub-expression to the parser in
 * IN_EXPRESSION state. The first rule starts at '{' and the second at 'switch'. The third starts
 * at '(' and is guarded by a look-ahead that tells closure parameters apart from a parenthesised
 * expression.
 */
package eu.galriro.check.framework.shallowparser.languages.dart;

import static eu.galriro.check.framework.scanner.ETokenType.ASYNC;
import static eu.galriro.check.framework.scanner.ETokenType.DOUBLE_ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SWITCH;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_EXPRESSION;

import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.RecognizerUtils;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Recognizes the sub-expressions of Dart statements that become entities: blocks and closures ({@code (a) { ... }},
 * {@code (a) => ...}) and switch expressions. Each is parsed once in {@link EGenericParserStates#IN_EXPRESSION}.
 */
public class DartSubExpressionRecognizer extends RecognizerBase<EGenericParserStates> {

	/** Constructor. */
	public DartSubExpressionRecognizer() {
		sequenceBefore(LBRACE).parseOnce(IN_EXPRESSION);
		sequenceBefore(SWITCH).parseOnce(IN_EXPRESSION);
		// The precondition skips a balanced '(...)', an optional 'async' and an optional '*', then
		// needs '{' or '=>'. For example, '(a) async* {' and '(a, b) => x' qualify, but '(a + b) *
		// c' fails because 'c' follows the '*'.
		sequenceBefore(LPAREN).preCondition(RecognizerUtils.createRecognizer(start -> start
				.skipNested(LPAREN, RPAREN).optional(ASYNC).optional(MULT).peekAheadAnyOf(LBRACE, DOUBLE_ARROW)))
				.parseOnce(IN_EXPRESSION);
	}

	@Override
	protected String getRecognizerStringRepresentation() {
		return "Dart sub-expression";
	}
}
