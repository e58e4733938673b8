package eu.galriro.check.framework.shallowparser.languages.kotlin;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Consumes the rest of a Kotlin statement: up to the end of the line or a ';' outside brackets (a line that ends with a
 * binary operator or '=', or whose next line starts with '.', '?.', '?:', '&&' or '||', continues the statement), never
 * past a closing bracket without its opening one, and not past an 'else' outside brackets (so that the branches of an
 * if expression become siblings). At each position the sub-expression recognizer is tried, so that lambdas and if, try
 * or when expressions become children; one that ends with the line (a try or if block) ends the statement.
 */
public class KotlinStatementSubRecognizer extends RecognizerBase<EKotlinParserStates> {

	/** Tokens after which a line break does not end the statement. */
	private static final Set<ETokenType> LINE_END_OPERATORS = EnumSet.of(ETokenType.EQ, ETokenType.ANDAND,
			ETokenType.OROR, ETokenType.PLUS, ETokenType.MINUS, ETokenType.MULT, ETokenType.DIV, ETokenType.EQEQ,
			ETokenType.NOTEQ, ETokenType.DOT);

	/** Tokens that continue the statement at the start of the next line. */
	private static final Set<ETokenType> NEXT_LINE_OPERATORS = EnumSet.of(ETokenType.DOT, ETokenType.ANDAND,
			ETokenType.OROR);

	private final RecognizerBase<EKotlinParserStates> subExpressionRecognizer;

	private final List<ETokenType> openingBrackets;

	private final List<ETokenType> closingBrackets;

	/** Constructor. The bracket lists are matched pairwise. */
	public KotlinStatementSubRecognizer(RecognizerBase<EKotlinParserStates> subExpressionRecognizer,
			List<ETokenType> openingBrackets, List<ETokenType> closingBrackets) {
		this.subExpressionRecognizer = subExpressionRecognizer;
		this.openingBrackets = openingBrackets;
		this.closingBrackets = closingBrackets;
	}

	@Override
	protected int matchesLocally(ParserState<EKotlinParserStates> parserState, List<IToken> tokens, int position) {
		// Depth counts the opening and closing brackets of this statement only; sub-expressions
		// are consumed whole and never change it.
		int depth = 0;
		int i = position;
		while (i < tokens.size()) {
			// Tried at every position before the bracket tracking, so a lambda or if, try or when
			// expression becomes a child.
			int end = runRecognizer(subExpressionRecognizer, parserState, i);
			if (end > i) {
				i = end;
				// A sub-expression ending in a line end that does not continue the statement, e.g.
				// a try block, ends the statement, but only outside brackets.
				if (depth == 0 && tokens.get(end - 1).getType() == ETokenType.EOL
						&& !continuesOnNextLine(tokens, end - 1)) {
					return end;
				}
				continue;
			}
			ETokenType type = tokens.get(i).getType();
			// ';' and 'else' are not consumed; leaving 'else' to the caller makes each if branch a
			// sibling.
			if (depth == 0 && (type == ETokenType.SEMICOLON || type == ETokenType.ELSE
					|| type == ETokenType.EOL && !continuesOnNextLine(tokens, i))) {
				return i;
			}
			if (openingBrackets.contains(type)) {
				depth++;
			} else if (closingBrackets.contains(type) && --depth < 0) {
				return i;
			}
			i++;
		}
		return i;
	}

	/**
	 * Returns whether the token before the line end at the index is in {@link #LINE_END_OPERATORS} or the first token
	 * after it is '.', '?.', '?:', '&&' or '||'.
	 */
	private static boolean continuesOnNextLine(List<IToken> tokens, int index) {
		// index > 0 guards a line end at the very start of the tokens.
		if (index > 0 && LINE_END_OPERATORS.contains(tokens.get(index - 1).getType())) {
			return true;
		}
		int next = index;
		// Blank lines are skipped, so the operator may come after several line ends.
		while (next < tokens.size() && tokens.get(next).getType() == ETokenType.EOL) {
			next++;
		}
		// '?.' and '?:' are checked as QUESTION followed by DOT or COLON; e.g. a next line
		// starting with '?: 0' continues.
		return next < tokens.size() && (NEXT_LINE_OPERATORS.contains(tokens.get(next).getType())
				|| tokens.get(next).getType() == ETokenType.QUESTION && next + 1 < tokens.size()
						&& (tokens.get(next + 1).getType() == ETokenType.DOT
								|| tokens.get(next + 1).getType() == ETokenType.COLON));
	}

	@Override
	protected String getRecognizerStringRepresentation() {
		return "Kotlin statement";
	}
}
