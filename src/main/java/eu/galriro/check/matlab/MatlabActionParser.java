package eu.galriro.check.matlab;

import static eu.galriro.check.matlab.EMatlabActionEntityType.ADDITION;
import static eu.galriro.check.matlab.EMatlabActionEntityType.BOOL_OPERATION;
import static eu.galriro.check.matlab.EMatlabActionEntityType.COMPARISON;
import static eu.galriro.check.matlab.EMatlabActionEntityType.DIVISION;
import static eu.galriro.check.matlab.EMatlabActionEntityType.MULTIPLICATION;
import static eu.galriro.check.matlab.EMatlabActionEntityType.RANGE;
import static eu.galriro.check.matlab.EMatlabActionEntityType.SUBTRACTION;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import java_cup.runtime.Symbol;

/**
 * Recursive-descent parser of the Matlab action language (Stateflow actions, MATLAB Function bodies) over the Matlab
 * scanner's tokens. Comments and line continuations are skipped; operators and keywords are matched by text. The
 * result is a {@link EMatlabActionEntityType#STATEMENT_LIST} node.
 */
public class MatlabActionParser {

	/** Binary operators by precedence level, loosest first; all are left-associative. */
	private static final List<Map<String, EMatlabActionEntityType>> BINARY_LEVELS = List.of(
			Map.of("||", BOOL_OPERATION), Map.of("&&", BOOL_OPERATION), Map.of("|", BOOL_OPERATION),
			Map.of("&", BOOL_OPERATION),
			Map.of("==", COMPARISON, "~=", COMPARISON, "!=", COMPARISON, "<", COMPARISON, "<=", COMPARISON, ">",
					COMPARISON, ">=", COMPARISON),
			Map.of(":", RANGE), Map.of("+", ADDITION, "-", SUBTRACTION),
			Map.of("*", MULTIPLICATION, ".*", MULTIPLICATION, "/", DIVISION, "./", DIVISION, "\\", DIVISION, ".\\",
					DIVISION));

	/** Assignment operators. */
	private static final Set<String> ASSIGNMENT_OPERATORS = Set.of("=", "+=", "-=", "*=", "/=");

	/** Operators that the scanner yields as two adjacent tokens. */
	private static final Set<String> SPLIT_OPERATORS = Set.of("+=", "-=", "*=", "/=", "++", "--");

	/** Keywords that end a statement list. */
	private static final Set<String> BLOCK_END_KEYWORDS = Set.of("end", "else", "elseif", "case", "otherwise",
			"catch");

	/** Keywords that form a statement of their own, with the names following them. */
	private static final Set<String> KEYWORD_STATEMENTS = Set.of("break", "continue", "return", "global",
			"persistent");

	/** Reserved words that cannot be variables. */
	private static final Set<String> RESERVED_WORDS = Set.of("if", "elseif", "else", "end", "for", "parfor", "while",
			"switch", "case", "otherwise", "try", "catch", "function", "break", "continue", "return", "global",
			"persistent");

	/** Time units of temporal logic. */
	private static final Set<String> TIME_UNITS = Set.of("sec", "msec", "usec");

	/** Integer literals. */
	private static final Pattern INTEGER_PATTERN = Pattern.compile("\\d+");

	/** Floating point and imaginary literals. */
	private static final Pattern FLOATING_POINT_PATTERN = Pattern
			.compile("(\\d+\\.?\\d*|\\.\\d+)([eEdD][+-]?\\d+)?[ij]?");

	/** Identifiers. */
	private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_]\\w*");

	/** The tokens as given, used for error columns. */
	private final List<IToken> allTokens;

	/** The tokens without comments. */
	private final List<IToken> tokens = new ArrayList<>();

	/** The index of the next token. */
	private int position;

	/** The nesting depth of brackets around the current position. */
	private int bracketDepth;

	/** Constructor. Comment tokens are dropped (the scanner drops line continuations). */
	public MatlabActionParser(List<IToken> tokens) {
		// The unfiltered list is kept so that error columns can see EOL tokens that sit among
		// comments.
		this.allTokens = tokens;
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				this.tokens.add(token);
			}
		}
	}

	/** Parses the given tokens with a new parser. */
	public static MatlabActionAstNode parse(List<IToken> tokens) throws MatlabActionParserException {
		return new MatlabActionParser(tokens).parse();
	}

	/** Parses the whole input into a statement list. */
	public MatlabActionAstNode parse() throws MatlabActionParserException {
		// Resetting the state lets parse() run again on the same instance.
		position = 0;
		bracketDepth = 0;
		MatlabActionAstNode root = parseStatementList();
		// A block end keyword at top level, such as a stray "end", stops the list and lands here.
		if (position < tokens.size()) {
			throw error("Unexpected '" + peekText() + "'");
		}
		return root;
	}

	/** Parses statements and separators up to the end of input or a block end keyword. */
	private MatlabActionAstNode parseStatementList() throws MatlabActionParserException {
		MatlabActionAstNode list = new MatlabActionAstNode(EMatlabActionEntityType.STATEMENT_LIST);
		// Block end keywords are left unconsumed, for the enclosing control statement to take.
		while (position < tokens.size() && !BLOCK_END_KEYWORDS.contains(peekText())) {
			if (isSeparator()) {
				list.addToken(next());
				continue;
			}
			list.addChild(parseStatement());
			// Two statements without a separator are rejected, e.g. "a b". This also rejects
			// chained assignments like "a = b = c".
			if (position < tokens.size() && !isSeparator() && !BLOCK_END_KEYWORDS.contains(peekText())) {
				throw error("Expected end of statement before '" + peekText() + "'");
			}
		}
		return list;
	}

	/** Parses a block, keyword statement, expression or assignment. */
	private MatlabActionAstNode parseStatement() throws MatlabActionParserException {
		String text = peekText();
		if (KEYWORD_STATEMENTS.contains(text)) {
			MatlabActionAstNode statement = new MatlabActionAstNode(EMatlabActionEntityType.KEYWORD_STATEMENT);
			statement.addToken(next());
			// Collects the names after the keyword, e.g. "global a b"; it stops at the first
			// reserved word or non-identifier.
			while (position < tokens.size() && IDENTIFIER_PATTERN.matcher(peekText()).matches()
					&& !RESERVED_WORDS.contains(peekText())) {
				statement.addToken(next());
			}
			return statement;
		}
		switch (text) {
		case "if", "while", "switch", "try", "for", "parfor":
			return parseControlStatement();
		default:
			MatlabActionAstNode left = parseExpression();
			// peekOperator is needed because the scanner may split "+=" into two tokens.
			if (ASSIGNMENT_OPERATORS.contains(peekOperator())) {
				List<IToken> operator = nextOperator();
				return createBinaryOperationNode(EMatlabActionEntityType.ASSIGNMENT, left, operator, parseExpression());
			}
			return left;
		}
	}

	/** Parses if, while, switch, try and for/parfor through their <code>end</code>. */
	private MatlabActionAstNode parseControlStatement() throws MatlabActionParserException {
		MatlabActionAstNode statement = new MatlabActionAstNode(EMatlabActionEntityType.CONTROL_STATEMENT);
		IToken keyword = next();
		statement.addToken(keyword);
		switch (keyword.getText()) {
		case "if", "while":
			statement.addChild(parseExpression());
			statement.addChild(parseStatementList());
			while (peekTextIs("elseif") || peekTextIs("else")) {
				boolean hasCondition = peekTextIs("elseif");
				statement.addToken(next());
				if (hasCondition) {
					statement.addChild(parseExpression());
				}
				statement.addChild(parseStatementList());
			}
			break;
		case "switch":
			statement.addChild(parseExpression());
			// Separators between the switch expression and the first case belong to the statement
			// itself.
			while (position < tokens.size() && isSeparator()) {
				statement.addToken(next());
			}
			while (peekTextIs("case") || peekTextIs("otherwise")) {
				boolean hasValue = peekTextIs("case");
				statement.addToken(next());
				if (hasValue) {
					statement.addChild(parseExpression());
				}
				statement.addChild(parseStatementList());
			}
			break;
		case "try":
			statement.addChild(parseStatementList());
			if (peekTextIs("catch")) {
				IToken catchToken = next();
				statement.addToken(catchToken);
				// A word on the catch line, e.g. "catch err", is taken as the exception variable.
				if (position < tokens.size() && !isSeparator()
						&& peek().getLineNumber() == catchToken.getLineNumber() && !peekTextIs("end")) {
					statement.addChild(leaf(EMatlabActionEntityType.VARIABLE));
				}
				statement.addChild(parseStatementList());
			}
			break;
		default:
			// Parentheses around a for header are optional. They are kept as tokens of the
			// statement, not as a PARENTHESIS node.
			boolean parenthesized = peekTextIs("(");
			if (parenthesized) {
				statement.addToken(next());
			}
			MatlabActionAstNode variable = parseExpression();
			// The match is on token text, so a for header accepts only a plain "=".
			IToken assignment = expect("=");
			statement.addChild(MatlabActionNodeParsingUtils.createBinaryOperationNode(
					EMatlabActionEntityType.ASSIGNMENT, variable, assignment, parseExpression()));
			if (parenthesized) {
				statement.addToken(expect(")"));
			}
			statement.addChild(parseStatementList());
		}
		statement.addToken(expect("end"));
		return statement;
	}

	/** Parses an expression. */
	private MatlabActionAstNode parseExpression() throws MatlabActionParserException {
		return parseBinary(0);
	}

	/** Parses the binary operators of the given level and tighter ones. */
	private MatlabActionAstNode parseBinary(int level) throws MatlabActionParserException {
		// Past the tightest level, operands come from parsePrefix. Example: "1:n+1" gives RANGE(1,
		// ADDITION(n, 1)), and "a:b:c" gives RANGE(RANGE(a, b), c).
		if (level == BINARY_LEVELS.size()) {
			return parsePrefix();
		}
		MatlabActionAstNode left = parseBinary(level + 1);
		// At the end of input peekOperator returns "", which is in no map, so the loop stops.
		while (BINARY_LEVELS.get(level).containsKey(peekOperator())) {
			EMatlabActionEntityType type = BINARY_LEVELS.get(level).get(peekOperator());
			List<IToken> operator = nextOperator();
			left = createBinaryOperationNode(type, left, operator, parseBinary(level + 1));
		}
		return left;
	}

	/** Parses prefix signs and negations, which bind looser than powers. */
	private MatlabActionAstNode parsePrefix() throws MatlabActionParserException {
		// A "~" before ",", "]" or ")" is an ignored output, so it is left for parsePrimary.
		if (peekTextIs("-") || peekTextIs("+") || (peekTextIs("~") && !isIgnoredArgument()) || peekTextIs("!")) {
			IToken operator = next();
			MatlabActionAstNode operation = new MatlabActionAstNode(
					operator.getText().matches("[-+]") ? EMatlabActionEntityType.UNARY_OPERATION : BOOL_OPERATION);
			operation.addToken(operator);
			// Recursion allows stacked prefixes like "--x" or "~~a". A prefix binds tighter than
			// "*": "-a*b" is MULTIPLICATION(UNARY_OPERATION(a), b).
			operation.addChild(parsePrefix());
			return operation;
		}
		return parsePower();
	}

	/** Parses powers; the right operand may carry a sign (<code>2^-1</code>). */
	private MatlabActionAstNode parsePower() throws MatlabActionParserException {
		MatlabActionAstNode left = parsePostfix();
		// Left-associative: "2^3^2" gives POWER(POWER(2, 3), 2). "-2^2" stays a negated power
		// because parsePrefix wraps this.
		while (peekTextIs("^") || peekTextIs(".^")) {
			IToken operator = next();
			MatlabActionAstNode right;
			// Only one sign is allowed after the operator, e.g. "2^-1" gives POWER(2,
			// UNARY_OPERATION(1)).
			if (peekTextIs("-") || peekTextIs("+")) {
				right = new MatlabActionAstNode(EMatlabActionEntityType.UNARY_OPERATION);
				right.addToken(next());
				right.addChild(parsePostfix());
			} else {
				right = parsePostfix();
			}
			left = MatlabActionNodeParsingUtils.createBinaryOperationNode(EMatlabActionEntityType.POWER, left,
					operator, right);
		}
		return left;
	}

	/** Parses calls and indexing, field access, transposes and increments following a primary expression. */
	private MatlabActionAstNode parsePostfix() throws MatlabActionParserException {
		MatlabActionAstNode operand = parsePrimary();
		while (position < tokens.size()) {
			String text = peekOperator();
			MatlabActionAstNode result;
			// Whitespace is not seen here, so inside brackets "[a (1)]" is a single indexed
			// element.
			if (text.equals("(") || text.equals("{")) {
				result = new MatlabActionAstNode(EMatlabActionEntityType.FUNCTION);
				result.addChild(operand);
				parseBracketContent(result, text.equals("(") ? ")" : "}");
			} else if (text.equals(".")) {
				result = new MatlabActionAstNode(EMatlabActionEntityType.CHAIN);
				result.addChild(operand);
				result.addToken(next());
				// "s.(name)" is a dynamic field, and its parentheses become a PARENTHESIS node.
				if (peekTextIs("(")) {
					result.addChild(parsePrimary());
				} else if (position < tokens.size() && IDENTIFIER_PATTERN.matcher(peekText()).matches()) {
					result.addChild(leaf(EMatlabActionEntityType.VARIABLE));
				} else {
					throw error("Expected a field name");
				}
			} else if (Set.of("'", ".'", "++", "--").contains(text)) {
				result = new MatlabActionAstNode(EMatlabActionEntityType.UNARY_OPERATION);
				result.addChild(operand);
				nextOperator().forEach(result::addToken);
			} else {
				return operand;
			}
			operand = result;
		}
		return operand;
	}

	/** Parses literals, variables, parentheses, matrices and function handles. */
	private MatlabActionAstNode parsePrimary() throws MatlabActionParserException {
		if (position >= tokens.size()) {
			throw error("Expected an expression");
		}
		String text = peekText();
		switch (text) {
		case "(":
			MatlabActionAstNode parenthesis = new MatlabActionAstNode(EMatlabActionEntityType.PARENTHESIS);
			parenthesis.addToken(next());
			// The depth lets "end" act as an index inside the parentheses.
			bracketDepth++;
			parenthesis.addChild(parseExpression());
			bracketDepth--;
			parenthesis.addToken(expect(")"));
			return parenthesis;
		case "[", "{":
			MatlabActionAstNode matrix = new MatlabActionAstNode(EMatlabActionEntityType.MATRIX);
			parseBracketContent(matrix, text.equals("[") ? "]" : "}");
			return matrix;
		case "@":
			return parseFunctionHandle();
		case "true", "false":
			return leaf(EMatlabActionEntityType.BOOLEAN_LITERAL);
		case ":":
			return leaf(RANGE);
		// This is reached only for an ignored argument, because parsePrefix takes every other "~".
		case "~":
			return leaf(EMatlabActionEntityType.KEYWORD_STATEMENT);
		case "end":
			// Outside brackets, "end" is never an expression, e.g. "x = end".
			if (bracketDepth > 0) {
				return leaf(EMatlabActionEntityType.KEYWORD_STATEMENT);
			}
			throw error("Unexpected 'end'");
		default:
			// Integers are checked first because "12" also matches the floating point pattern.
			if (INTEGER_PATTERN.matcher(text).matches()) {
				return leaf(EMatlabActionEntityType.INTEGER_LITERAL);
			}
			if (FLOATING_POINT_PATTERN.matcher(text).matches()) {
				return leaf(EMatlabActionEntityType.FLOATING_POINT_LITERAL);
			}
			// The length check keeps a lone quote (a transpose) from being taken as a string.
			if (text.length() > 1 && (text.startsWith("'") || text.startsWith("\""))) {
				return leaf(EMatlabActionEntityType.STRING_LITERAL);
			}
			// Checked before identifiers, so sec, msec and usec can never be variables.
			if (TIME_UNITS.contains(text)) {
				return leaf(EMatlabActionEntityType.TIME_LITERAL);
			}
			if (IDENTIFIER_PATTERN.matcher(text).matches() && !RESERVED_WORDS.contains(text)) {
				return leaf(EMatlabActionEntityType.VARIABLE);
			}
			throw error("Unexpected '" + text + "'");
		}
	}

	/** Parses <code>@name</code> or <code>@(params) body</code>. */
	private MatlabActionAstNode parseFunctionHandle() throws MatlabActionParserException {
		MatlabActionAstNode handle = new MatlabActionAstNode(EMatlabActionEntityType.FUNCTION_HANDLE);
		handle.addToken(next());
		if (!peekTextIs("(")) {
			// parsePostfix lets the name be qualified, e.g. "@obj.method".
			handle.addChild(parsePostfix());
			return handle;
		}
		handle.addToken(next());
		// At the end of input parsePrimary throws, so this loop cannot run forever.
		while (!peekTextIs(")")) {
			if (peekTextIs(",")) {
				handle.addToken(next());
			} else {
				handle.addChild(parsePrimary());
			}
		}
		handle.addToken(next());
		// The body is a full expression and extends as far as the operators allow.
		handle.addChild(parseExpression());
		return handle;
	}

	/**
	 * Adds the opening bracket, the elements (expressions, separated by <code>, ;</code>, line breaks or nothing)
	 * and the closing bracket to the given node.
	 */
	private void parseBracketContent(MatlabActionAstNode node, String closingBracket)
			throws MatlabActionParserException {
		node.addToken(next());
		// The depth makes "end" an index inside the brackets.
		bracketDepth++;
		while (!peekTextIs(closingBracket)) {
			// This is checked after the closing test, because peekTextIs returns false at the end
			// of input.
			if (position >= tokens.size()) {
				throw error("Missing '" + closingBracket + "'");
			}
			// Because EOL counts as a separator, matrices may span lines.
			if (isSeparator()) {
				node.addToken(next());
			} else {
				node.addChild(parseExpression());
			}
		}
		bracketDepth--;
		node.addToken(next());
	}

	/**
	 * Returns the operator at the current position: the next token's text, or the text of two adjacent tokens
	 * forming one of the {@link #SPLIT_OPERATORS}; empty at the end of input.
	 */
	private String peekOperator() {
		if (position >= tokens.size()) {
			return "";
		}
		if (position + 1 < tokens.size()) {
			IToken first = peek();
			IToken second = tokens.get(position + 1);
			String joined = first.getText() + second.getText();
			// End offsets are inclusive, so adjacency means one past the end. Example: in "x+=1",
			// '+' ends at 1 and '=' starts at 2, giving "+=". "+ =" is not joined.
			if (SPLIT_OPERATORS.contains(joined) && second.getOffset() == first.getEndOffset() + 1) {
				return joined;
			}
		}
		return peekText();
	}

	/** Consumes the tokens of the operator at the current position. */
	private List<IToken> nextOperator() {
		// A longer operator than the next token's text means it was joined from two tokens.
		if (peekOperator().length() > peekText().length()) {
			return List.of(next(), next());
		}
		return List.of(next());
	}

	/** Creates a binary operation node; operators of two tokens are added in order. */
	private static MatlabActionAstNode createBinaryOperationNode(EMatlabActionEntityType type,
			MatlabActionAstNode left, List<IToken> operator, MatlabActionAstNode right) {
		if (operator.size() == 1) {
			return MatlabActionNodeParsingUtils.createBinaryOperationNode(type, left, operator.getFirst(), right);
		}
		MatlabActionAstNode node = new MatlabActionAstNode(type);
		node.addChild(left);
		operator.forEach(node::addToken);
		node.addChild(right);
		return node;
	}

	/** Consumes the next token as a leaf node of the given type. */
	private MatlabActionAstNode leaf(EMatlabActionEntityType type) {
		return new MatlabActionAstNode(type, List.of(), List.of(next()));
	}

	/** Returns whether the next token is a <code>~</code> for an ignored output or parameter (<code>[~, i]</code>). */
	private boolean isIgnoredArgument() {
		// Example: "[~, i] = max(v)" or "@(~) 0".
		return peekTextIs("~") && position + 1 < tokens.size()
				&& Set.of(",", "]", ")").contains(tokens.get(position + 1).getText());
	}

	/** Returns whether the next token separates statements or elements. */
	private boolean isSeparator() {
		// Precondition: a token remains, because peek() does not check the bounds.
		return peek().getType() == ETokenType.EOL || peekTextIs(";") || peekTextIs(",");
	}

	/** Consumes the next token, which must have the given text. */
	private IToken expect(String text) throws MatlabActionParserException {
		if (!peekTextIs(text)) {
			throw error("Expected '" + text + "'");
		}
		return next();
	}

	private IToken peek() {
		return tokens.get(position);
	}

	private String peekText() {
		return peek().getText();
	}

	private boolean peekTextIs(String text) {
		return position < tokens.size() && peekText().equals(text);
	}

	private IToken next() {
		return tokens.get(position++);
	}

	/**
	 * Creates an exception at the next token (0-based line, column counted from the last line break), or without
	 * position at the end of input.
	 */
	private MatlabActionParserException error(String message) {
		if (position >= tokens.size()) {
			// At the end of input there is no token, so no position is passed.
			return MatlabActionNodeParsingUtils.createException(message + " at end of input", null);
		}
		IToken token = peek();
		int lineStart = 0;
		// EOL end offsets are inclusive, so a line starts one past them. Example: an EOL ending at
		// 9 and a token at offset 14 give column 4.
		for (IToken candidate : allTokens.subList(0, allTokens.indexOf(token))) {
			if (candidate.getType() == ETokenType.EOL) {
				lineStart = candidate.getEndOffset() + 1;
			}
		}
		return MatlabActionNodeParsingUtils.createException(message,
				new Symbol(0, token.getLineNumber(), token.getOffset() - lineStart));
	}
}
