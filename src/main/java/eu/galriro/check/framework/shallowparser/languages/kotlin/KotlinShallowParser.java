/*
 * Builds a rule-based shallow parser for Kotlin. The constructor registers token-pattern rules,
 * each bound to one or more EKotlinParserStates, that turn tokens into META, TYPE, METHOD,
 * ATTRIBUTE and STATEMENT entities. A rule matches leading tokens, opens a node, may switch to
 * another state to parse a nested body (type members, method body, lambda, when branches, primary
 * constructor parameters) and ends the node on a closing token. Shared token matchers and
 * recognizers for return types, supertypes, where clauses, statement tails and sub-expressions are
 * reused across rules. Parsing starts in TOP_LEVEL, and a rule in every state consumes stray EOL
 * tokens.
 */
package eu.galriro.check.framework.shallowparser.languages.kotlin;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.Arrays;
import java.util.List;

/**
 * Shallow parser for the language Kotlin
 */
public class KotlinShallowParser extends ShallowParserBase<EKotlinParserStates> {

	// Keywords that are allowed before a property or method
	private static final ITokenMatcher MODIFIERS = ITokenMatcher.anyOfType(//
			ETokenType.ABSTRACT, //
			ETokenType.FINAL, //
			ETokenType.OPEN, //
			ETokenType.ANNOTATION, //
			ETokenType.SEALED, //
			ETokenType.DATA, //
			ETokenType.OVERRIDE, //
			ETokenType.LATEINIT, //
			ETokenType.PRIVATE, //
			ETokenType.PROTECTED, //
			ETokenType.PUBLIC, //
			ETokenType.INTERNAL, //
			ETokenType.IN, //
			ETokenType.OUT, //
			ETokenType.NOINLINE, //
			ETokenType.INNER, //
			ETokenType.EXPECT, //
			ETokenType.ACTUAL, //
			ETokenType.CROSSINLINE, //
			ETokenType.VARARG, //
			ETokenType.REIFIED, //
			ETokenType.TAILREC, //
			ETokenType.OPERATOR, //
			ETokenType.INFIX, //
			ETokenType.INLINE, //
			ETokenType.EXTERNAL, //
			ETokenType.CONST, //
			ETokenType.SUSPEND, //
			ETokenType.COMPANION, //
			ETokenType.VALUE //
	);

	/**
	 * Accepts a plain identifier, any modifier, or a soft keyword that Kotlin also allows as a
	 * name. Declarations and annotations named like 'data', 'get', 'value' or 'field' therefore
	 * still match where a name is expected.
	 */
	private static final ITokenMatcher KEYWORD_OR_IDENTIFIER = MODIFIERS
			.or(ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.VARARG, ETokenType.FIELD,
					ETokenType.IT,
					ETokenType.BY, ETokenType.CATCH, ETokenType.CONSTRUCTOR, ETokenType.DELEGATE,
					ETokenType.DYNAMIC, ETokenType.ENUM, ETokenType.FIELD,
					ETokenType.FILE, ETokenType.FINALLY, ETokenType.GET, ETokenType.IMPORT,
					ETokenType.INIT, ETokenType.PARAM, ETokenType.PROPERTY,
					ETokenType.RECEIVER, ETokenType.SET, ETokenType.SETPARAM,
					ETokenType.TRY, ETokenType.WHERE));
	
	/**
	 * Tokens that may open a simple statement: any name-like token plus jump keywords, literals,
	 * '(', unary minus, 'this' and 'super'. The simple-statement rule uses it only through
	 * sequenceBefore, so the token is left for the statement body.
	 */
	private static final ITokenMatcher STATEMENT_START_TOKENS = KEYWORD_OR_IDENTIFIER.or(
			ITokenMatcher.anyOfType(ETokenType.RETURN, ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.THROW,
					ETokenType.SUPER, ETokenType.LPAREN, ETokenType.INTEGER_LITERAL,
					ETokenType.BOOLEAN_LITERAL, ETokenType.STRING_LITERAL, ETokenType.NULL_LITERAL, ETokenType.FLOATING_POINT_LITERAL, ETokenType.CHARACTER_LITERAL,
					ETokenType.IT, ETokenType.FIELD, ETokenType.MINUS, ETokenType.THIS));

	/**
	 * TokenMatcher for valid token like identifiers, '?', '.', parentheses, arrows, commas and '*',
	 * which can be...
	 * <ul>
	 * <li>valid inside a generic.</li>
	 * <li>valid inside type of a generic.</li>
	 * </ul>
	 * Should only be used in #LT blocks as it contains tokens with the same type as those possible in a
	 * #LPAREN Block.
	 */
	static final ITokenMatcher VALID_INSIDE_GENERIC_TOKEN_TYPES = 
			ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.QUESTION, ETokenType.DOT,
					ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.ARROW, ETokenType.COMMA,
					ETokenType.ANY, ETokenType.IN, ETokenType.OUT, ETokenType.MULT);
	
	/**
	 * TokenMatcher for valid token like identifiers, '<', '>', '?' and '.', which can be...
	 * <ul>
	 * <li>valid inside inside type of a generic.</li>
	 * </ul>
	 * Should only be used in #LT blocks as it contains tokens with the same type as those possible in a
	 * #LPAREN Block.
	 */
	private static final ITokenMatcher VALID_TYPE_TOKEN_TYPES =
			VALID_INSIDE_GENERIC_TOKEN_TYPES.or(ITokenMatcher.anyOfType(ETokenType.LT, ETokenType.GT));

	/**
	 * Bracket kinds tracked when skipping with nesting in statements, lambdas and when branches.
	 * The two lists are paired by position (LPAREN with RPAREN, and so on), so they must keep the
	 * same order.
	 */
	private static final List<ETokenType> OPENING_BRACKETS = Arrays.asList(ETokenType.LPAREN,
			ETokenType.LBRACK, ETokenType.LBRACE);
	private static final List<ETokenType> CLOSING_BRACKETS = Arrays.asList(ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.RBRACE);

	/**
	 * All rules are registered here, once per parser instance. Parsing begins in TOP_LEVEL.
	 */
	public KotlinShallowParser() {
		super(EKotlinParserStates.class, EKotlinParserStates.TOP_LEVEL);

		createMetaRules();
		createTypeRules();
		createMethodRules();
		createStatementRules();
		createSubExpressionRules();

		// Skip superfluous EOLs in all states
		inAnyState().sequence(ETokenType.EOL);
	}

	/**
	 * Import and package directives become META nodes. Each node is named from the tokens after
	 * markStart, which follows the keyword, so the name starts after 'import' or 'package'.
	 */
	private void createMetaRules() {
		// skipBefore stops in front of the EOL, so the line break is left unconsumed and the
		// global EOL rule takes it.
		inState(EKotlinParserStates.TOP_LEVEL).sequence(ETokenType.IMPORT).markStart()
				.skipBefore(ETokenType.EOL).createNode(EShallowEntityType.META, "import",
						INameResolver.ofRange(0, -1)).endNode();

		// Same shape as the import rule, but only the subtype differs.
		inState(EKotlinParserStates.TOP_LEVEL).sequence(ETokenType.PACKAGE).markStart()
				.skipBefore(ETokenType.EOL).createNode(EShallowEntityType.META, "package",
						INameResolver.ofRange(0, -1)).endNode();
		// Use-site target annotations are registered before the plain annotation rule, which
		// matches the same '@ name' prefix.
		createUseSiteTargetMetaRules();

		// Plain annotation such as '@a.b.C(args)'. The dotted name may contain soft keywords, and
		// the arguments are skipped with nesting. The node is named by the second matched token,
		// the one right after '@', so '@a.b.C' is named 'a'.
		inAnyState().sequence(ETokenType.AT, KEYWORD_OR_IDENTIFIER) //
				.repeated(ETokenType.DOT, KEYWORD_OR_IDENTIFIER) //
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN) //
				.createNode(EShallowEntityType.META, "annotation",
						INameResolver.secondMatchedTokenText()) //
				.endNode();
	}

	private void createUseSiteTargetMetaRules() {
		// Tokens are '@', target, ':', name, so ofRange(3, -1) starts the name at index 3. For
		// '@get:a.b.C' the name starts at 'a'. createNode comes before the argument skip, so
		// arguments are not in the name range.
		inAnyState().sequence(ETokenType.AT, KEYWORD_OR_IDENTIFIER, ETokenType.COLON, KEYWORD_OR_IDENTIFIER) //
				.repeated(ETokenType.DOT, KEYWORD_OR_IDENTIFIER) //
				.createNode(EShallowEntityType.META, "annotation", INameResolver.ofRange(3, -1)) //
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN) //
				.endNode();
		// skipAfterWithNesting consumes up to and including the ']' that matches the opening '['.
		// Index 4 is the first token inside the brackets.
		inAnyState().sequence(ETokenType.AT, KEYWORD_OR_IDENTIFIER, ETokenType.COLON, ETokenType.LBRACK, KEYWORD_OR_IDENTIFIER) //
				.skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK) //
				.createNode(EShallowEntityType.META, "annotation", INameResolver.ofIndex(4)) //
				.endNode(); // e.g. @field:[JvmField Setter], named after the first annotation in the brackets
	}

	/**
	 * Local variable rules are built once per keyword, and each also accepts a leading modifier.
	 * This is why const appears here as well as in MODIFIERS.
	 */
	private void createStatementRules() {
		createLoopRules();
		createConditionalRules();
		createTryCatchFinallyRules();
		createSimpleStatementRule();
		createWhenStatementRule();
		createLocalVariableRule(ETokenType.VAR);
		createLocalVariableRule(ETokenType.VAL);
		createLocalVariableRule(ETokenType.CONST);

	}

	/**
	 * try, catch and finally each become their own STATEMENT node. try and catch pass CATCH or
	 * FINALLY as continuation tokens, while finally passes none.
	 */
	private void createTryCatchFinallyRules() {
		// sequenceBefore only checks for '{' without consuming it. The brace is left for the block
		// rules added by endWithBlockAndContinuation, so only a braced try is accepted.
		RecognizerBase<EKotlinParserStates> tryRecognizer = inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_METHOD, EKotlinParserStates.IN_STATEMENT)
						.sequence(ETokenType.TRY).sequenceBefore(ETokenType.LBRACE)
						.createNode(EShallowEntityType.STATEMENT, "try");
		endWithBlockAndContinuation(tryRecognizer,
				ITokenMatcher.anyOfType(ETokenType.CATCH, ETokenType.FINALLY));

		// The catch parameter list is consumed through its matching ')', including any nested
		// parentheses. Then '{' is required by lookahead for the same reason as in the try rule.
		RecognizerBase<EKotlinParserStates> catchRecognizer = inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_METHOD, EKotlinParserStates.IN_STATEMENT)
						.sequence(ETokenType.CATCH)
						.sequence(ETokenType.LPAREN)
						.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN,
								ETokenType.RPAREN)
						.sequenceBefore(ETokenType.LBRACE)
						.createNode(EShallowEntityType.STATEMENT, "catch");
		endWithBlockAndContinuation(catchRecognizer,
				ITokenMatcher.anyOfType(ETokenType.CATCH, ETokenType.FINALLY));

		RecognizerBase<EKotlinParserStates> finallyRecognizer = inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_METHOD, EKotlinParserStates.IN_STATEMENT)
						.sequence(ETokenType.FINALLY) //
						.sequenceBefore(ETokenType.LBRACE) //
						.createNode(EShallowEntityType.STATEMENT, "finally");
		// finally takes no continuation because nothing can follow it in the chain.
		endWithBlock(finallyRecognizer);
	}

	/**
	 * while and for are only recognized in TOP_LEVEL and IN_METHOD, unlike if, try and when, which
	 * are also registered for IN_STATEMENT. The header is skipped with nesting, so 'for ((a, b) in
	 * pairs)' is consumed as one unit.
	 */
	private void createLoopRules() {
		endWithBlock(inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_METHOD)
				.sequence(ETokenType.WHILE).createNode(EShallowEntityType.STATEMENT, "while")
				.sequence(ETokenType.LPAREN)
				.skipAfterWithNesting(ETokenType.RPAREN,
						ETokenType.LPAREN, ETokenType.RPAREN));
		endWithBlock(inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_METHOD)
				.sequence(ETokenType.FOR).createNode(EShallowEntityType.STATEMENT, "for")
				.sequence(ETokenType.LPAREN).skipAfterWithNesting(ETokenType.RPAREN,
						ETokenType.LPAREN, ETokenType.RPAREN));

		// The same 'do' prefix is extended twice below, giving two alternative endings: a braced
		// body or a single statement.
		RecognizerBase<EKotlinParserStates> doWhileRule = inState(
				EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_METHOD).sequence(ETokenType.DO)
						.createNode(EShallowEntityType.STATEMENT, "do while");

		// Braced body: 'while' must directly follow the closing '}'. The condition is then skipped
		// up to and including the end of the line.
		doWhileRule.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE, ETokenType.WHILE) //
				.skipAfter(ETokenType.EOL) //
				.endNode();

		// Unbraced body: line breaks after 'do' are allowed. Exactly one statement is parsed in
		// IN_METHOD, then 'while' must follow directly.
		doWhileRule.repeated(ETokenType.EOL) //
				.parseOnce(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.WHILE) //
				.skipAfter(ETokenType.EOL) //
				.endNode();
	}

	/**
	 * 'else if' has its own rule that matches both tokens and is named 'else if'. A plain 'else'
	 * is handled separately.
	 */
	private void createConditionalRules() {
		createConditionalRule("if", ETokenType.IF);
		createConditionalRule("else if", ETokenType.ELSE, ETokenType.IF);

		createElseConditionalRule();
	}

	/**
	 * Builds an if-like rule from the given leading tokens. The condition in parentheses is
	 * skipped with nesting, and the node is created after it. ELSE is passed as the continuation
	 * token, so a following else branch can attach.
	 */
	private void createConditionalRule(String subtype, ITokenMatcher... matchTerms) {
		endWithBlockAndContinuation(inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_METHOD, EKotlinParserStates.IN_STATEMENT)
						.sequence(matchTerms) //
						.sequence(ETokenType.LPAREN) //
						.skipAfterWithNesting(ETokenType.RPAREN,
								ETokenType.LPAREN, ETokenType.RPAREN) //
						.createNode(EShallowEntityType.STATEMENT, subtype),
				ETokenType.ELSE);
	}

	/**
	 * The same 'else' prefix gets two endings: a braced block parsed in IN_METHOD, or a single
	 * statement after optional line breaks. Both go through finishStatementRule, so any statement
	 * tail can still be consumed.
	 */
	private void createElseConditionalRule() {
		RecognizerBase<EKotlinParserStates> recognizer = inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_METHOD, EKotlinParserStates.IN_STATEMENT)
						.sequence(ETokenType.ELSE) //
						.createNode(EShallowEntityType.STATEMENT, "else");

		finishStatementRule(recognizer.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE));

		// '!' is not among STATEMENT_START_TOKENS, so a negated single statement such as 'else
		// !flag' needs this explicit optional NOT.
		finishStatementRule(recognizer.repeated(ETokenType.EOL).optional(ETokenType.NOT) //
				.parseOnce(EKotlinParserStates.IN_METHOD));
	}

	/**
	 * A lone ';' becomes an empty statement node of its own.
	 */
	private void createSimpleStatementRule() {
		inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.SEMICOLON).createNode(EShallowEntityType.STATEMENT, "empty statement") //
				.endNode();
		
		// Matched by lookahead on STATEMENT_START_TOKENS. The statement sub-recognizer then
		// consumes the rest, including bracketed parts, lambdas and embedded if/try/when.
		finishStatementRule(inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_METHOD)
				.sequenceBefore(STATEMENT_START_TOKENS).createNode(EShallowEntityType.STATEMENT,
						"simple statement", INameResolver.firstMatchedTokenText()));
	}

	/**
	 * The optional subject in parentheses may itself contain lambdas or if/try/when
	 * sub-expressions. Everything up to and including '{' is then skipped, and branches are parsed
	 * in IN_WHEN until '}'.
	 */
	private void createWhenStatementRule() {
		inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_METHOD,
				EKotlinParserStates.IN_STATEMENT) //
						.sequence(ETokenType.WHEN) //
						.createNode(EShallowEntityType.STATEMENT, "when") //
						.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, createSubExpressionRecognizer()) //
						.skipAfter(ETokenType.LBRACE) //
						.parseUntil(EKotlinParserStates.IN_WHEN) //
						.sequence(ETokenType.RBRACE) //
						.endNode();
	}

	/**
	 * Four alternative shapes share the prefix '[modifier] keyword': a name with initializer, a
	 * destructuring '(a, b)' with initializer, a name with delegate 'by', and a bare declaration.
	 * For 'val x = 1' the matched tokens are 'val' then 'x', so the node is named 'x'.
	 */
	private void createLocalVariableRule(ETokenType keyword) {
		RecognizerBase<EKotlinParserStates> localVariableRule = inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_METHOD, EKotlinParserStates.IN_LAMBDA)
						.optional(MODIFIERS)
						.sequence(keyword)
						.createNode(EShallowEntityType.STATEMENT, "local variable",
								INameResolver.secondMatchedTokenText());

		// Name and optional ': Type' followed by '='. The initializer expression is consumed by
		// the statement sub-recognizer.
		finishStatementRule(localVariableRule.sequence(KEYWORD_OR_IDENTIFIER)
				.optionalSubRecognizer(createReturnTypeRecognizer()).sequence(ETokenType.EQ));

		// Destructuring declaration: the parenthesized names are skipped as one unit before the
		// optional type and '='.
		finishStatementRule(localVariableRule
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optionalSubRecognizer(createReturnTypeRecognizer()).sequence(ETokenType.EQ));

		// Delegated local such as 'val x by lazy { ... }'. The delegate expression is handled like
		// an initializer.
		finishStatementRule(localVariableRule.sequence(KEYWORD_OR_IDENTIFIER)
				.optionalSubRecognizer(createReturnTypeRecognizer()).sequence(ETokenType.BY));

		// Declaration without initializer, e.g. 'var x: Int'. The node ends right after the
		// optional type.
		localVariableRule.sequence(KEYWORD_OR_IDENTIFIER) //
				.optionalSubRecognizer(createReturnTypeRecognizer()) //
				.endNode();
	}

	/**
	 * Ends the node after the optional statement tail has had a chance to consume the rest of the
	 * statement.
	 */
	private void finishStatementRule(RecognizerBase<EKotlinParserStates> statementRule) {
		completeStatementRule(statementRule).endNode();
	}

	/**
	 * Attaches an optional KotlinStatementSubRecognizer that consumes the remainder of a
	 * statement. It tracks the paired brackets in OPENING_BRACKETS and CLOSING_BRACKETS and
	 * delegates to a new sub-expression recognizer on each call. The extended rule is returned, so
	 * callers can append more matching before ending the node.
	 */
	private RecognizerBase<EKotlinParserStates> completeStatementRule(
			RecognizerBase<EKotlinParserStates> statementRule) {
		return statementRule.optionalSubRecognizer(
				new KotlinStatementSubRecognizer(createSubExpressionRecognizer(),
						OPENING_BRACKETS, CLOSING_BRACKETS));
	}

	/**
	 * Same as endWithBlockAndContinuation with a null continuation.
	 */
	private void endWithBlock(RecognizerBase<EKotlinParserStates> recognizer) {
		endWithBlockAndContinuation(recognizer, null);
	}

	/**
	 * Adds three alternative endings to the same recognizer. They are a braced block parsed in
	 * IN_METHOD followed by any line breaks, a single statement on the next line terminated by
	 * EOL, and a single statement on the same line. Each ending is passed the continuation tokens,
	 * which may be null.
	 */
	private void endWithBlockAndContinuation(RecognizerBase<EKotlinParserStates> recognizer,
			ITokenMatcher continuationTokens) {
		// Braced body: parseUntil keeps parsing statements in IN_METHOD, and the matching '}'
		// closes the node.
		endWithPossibleContinuation(recognizer.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE) //
				.repeated(ETokenType.EOL), continuationTokens);

		// single statement on the next line
		endWithPossibleContinuation(recognizer.sequence(ETokenType.EOL).optional(ETokenType.NOT) //
				.parseOnce(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.EOL), continuationTokens);

		// Same-line single statement, e.g. 'if (a) return'. The trailing EOL is optional here.
		endWithPossibleContinuation(recognizer.optional(ETokenType.NOT) //
				.parseOnce(EKotlinParserStates.IN_METHOD) //
				.optional(ETokenType.EOL), continuationTokens);
	}

	/**
	 * Creates the rules for types (enum classes, classes, interfaces, objects), their primary
	 * constructors, properties and property getters/setters. The order of the method calls is
	 * important!
	 */
	public void createTypeRules() {
		// Enum classes get their own rule because 'enum' is not in MODIFIERS, so the class rules
		// below cannot match 'enum class'.
		createEnumTypeRule();
		// Parameter rule for IN_PRIMARY_CONSTRUCTOR. That state is entered from type headers
		// through createPrimaryConstructorRecognizer.
		createPrimaryConstructorRule();
		createTypeRule(ETokenType.CLASS, "class");
		createTypeRule(ETokenType.INTERFACE, "interface");
		createTypeRule(ETokenType.OBJECT, "object");

		// Properties are created for both var and val. Getters and setters are only recognized in
		// IN_PROPERTY, which the property rules enter after a declaration.
		createPropertyRule(ETokenType.VAR);
		createPropertyRule(ETokenType.VAL);
		createPropertyGetterRule(ETokenType.GET);
		createPropertyGetterRule(ETokenType.SET);
	}

	/**
	 * The header matches an optional modifier, 'enum class' and the name. previousTokenText names
	 * the node after the token just before createNode, which is the type name. An optional primary
	 * constructor and any leftover parenthesized part follow.
	 */
	private void createEnumTypeRule() {
		RecognizerBase<EKotlinParserStates> typeNode = inState(
				EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_TYPE) //
						.optional(MODIFIERS) //
						.sequence(ETokenType.ENUM, ETokenType.CLASS, KEYWORD_OR_IDENTIFIER) //
						.createNode(EShallowEntityType.TYPE, "enum class",
								INameResolver.previousTokenText()) //
						.optionalSubRecognizer(createPrimaryConstructorRecognizer()) //
						.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);

		// Everything up to and including '{' is skipped, then literals are parsed in IN_ENUM.
		// After the literals, either ';' switches to IN_TYPE for the member section, or '}' closes
		// the type directly.
		RecognizerBase<EKotlinParserStates> inEnumRule = typeNode
				.skipAfter(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_ENUM);

		inEnumRule.sequence(ETokenType.SEMICOLON) //
				.parseUntil(EKotlinParserStates.IN_TYPE) //
				.sequence(ETokenType.RBRACE) //
				.endNode();

		inEnumRule.sequence(ETokenType.RBRACE) //
				.endNode();
		// An enum class with no body ends its node right after the header.
		typeNode.endNode();

		// Each literal becomes an ATTRIBUTE named after itself, with constructor arguments
		// skipped. A literal with its own '{ ... }' body parses that body as type members.
		RecognizerBase<EKotlinParserStates> enumLiteral = inState(EKotlinParserStates.IN_ENUM)
				.sequence(KEYWORD_OR_IDENTIFIER) //
				.createNode(EShallowEntityType.ATTRIBUTE, "enum literal",
						INameResolver.previousTokenText()) //
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);

		enumLiteral.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_TYPE) //
				.sequence(ETokenType.RBRACE) //
				.endNode();

		enumLiteral.endNode();

		// Commas between literals are consumed without creating a node.
		inState(EKotlinParserStates.IN_ENUM) //
				.sequence(ETokenType.COMMA);
	}

	/**
	 * Each parameter, with or without val/var, becomes a 'property' ATTRIBUTE named by its
	 * identifier. Its type and default value are skipped up to the next ',' or ')' at depth zero,
	 * counting both parentheses and braces, so a default like 'f(a, b)' does not end it early. The
	 * ')' is left for the enclosing recognizer, which requires it.
	 */
	private void createPrimaryConstructorRule() {
		inState(EKotlinParserStates.IN_PRIMARY_CONSTRUCTOR) //
				.optional(MODIFIERS)
				.optional(ITokenMatcher.anyOfType(ETokenType.VAR, ETokenType.VAL))
				.sequence(KEYWORD_OR_IDENTIFIER)
				.createNode(EShallowEntityType.ATTRIBUTE, "property", INameResolver.previousTokenText()) //
				.skipBeforeWithNesting(
						ITokenMatcher.anyOfType(ETokenType.COMMA, ETokenType.RPAREN),
						Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACE),
						Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACE))
				.optional(ETokenType.COMMA) //
				.endNode();
	}

	/**
	 * Two header variants for one type keyword. In one, each modifier is followed by a line break
	 * and line breaks may follow the keyword. The other has modifiers on one line. Both are
	 * completed identically.
	 */
	private void createTypeRule(ETokenType typeTokenType, String subTypeName) {
		RecognizerBase<EKotlinParserStates> typeNodeWithEOL = inState(
				EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_TYPE)
						.repeated(MODIFIERS, ETokenType.EOL).sequence(typeTokenType)
						.repeated(ETokenType.EOL);
		RecognizerBase<EKotlinParserStates> typeNode = inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_TYPE).repeated(MODIFIERS).sequence(typeTokenType);

		// Note: Kotlin property constructors can directly follow the type name with an opening bracket
		// (unlike in Java, where they can only appear after an
		// extends keyword. Thus we can copy the constructor rule into the type rule.

		completeTypeRule(typeNodeWithEOL, subTypeName, typeTokenType);
		completeTypeRule(typeNode, subTypeName, typeTokenType);
	}

	/**
	 * Objects are named by previousTokenText: 'object Foo' gives 'Foo', and an anonymous
	 * 'companion object' gives the keyword itself. Classes and interfaces are named from the first
	 * token after markStart, the type name.
	 */
	private void completeTypeRule(RecognizerBase<EKotlinParserStates> typeNode,
			String subTypeName, ETokenType typeTokenType) {
		INameResolver nameResolver = typeTokenType == ETokenType.OBJECT
				? INameResolver.previousTokenText()
				: INameResolver.firstMatchedTokenText();
		// Type parameters such as '<T : Any>' are skipped with nesting before the node is created,
		// so they are not part of the name.
		typeNode = typeNode.markStart()
				.optional(KEYWORD_OR_IDENTIFIER).skipNested(ETokenType.LT, ETokenType.GT)
				.createNode(EShallowEntityType.TYPE, subTypeName, nameResolver);
		// Annotations between the name and the constructor, as in 'class Foo @Inject
		// constructor(...)', are skipped together with their arguments.
		typeNode = typeNode
				.repeatedSubRecognizer(createRecognizer(start -> start.sequence(ETokenType.AT,
						ETokenType.IDENTIFIER).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)));

		// The primary constructor recognizer is only attached for classes and interfaces, not for
		// objects.
		if (typeTokenType != ETokenType.OBJECT) {
			typeNode = typeNode.optionalSubRecognizer(createPrimaryConstructorRecognizer());
		}
		// Next come an optional supertype list and an optional where clause.
		typeNode = typeNode.optionalSubRecognizer(createInheritanceRecogniser())
				.optionalSubRecognizer(createWhereRecogniser());

		// With a body, line breaks before '{' are allowed, and members are parsed in IN_TYPE up to
		// '}'.
		typeNode.repeated(ETokenType.EOL) //
				.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_TYPE) //
				.sequence(ETokenType.RBRACE) //
				.endNode();

		// Without a body, e.g. 'data class P(val x: Int)', the node ends after the header.
		typeNode.endNode();
	}

	/**
	 * Each supertype is a dotted identifier with optional type arguments, an optional constructor
	 * call and an optional comma. For example, ': a.B<T>(x), C' gives two repetitions. Only
	 * IDENTIFIER tokens are accepted as supertype name parts.
	 */
	private RecognizerBase<EKotlinParserStates> createInheritanceRecogniser() {
		RecognizerBase<EKotlinParserStates> singleSuperClassRecogniser = createRecognizer(
				start -> start //
						.repeated(ETokenType.IDENTIFIER, ETokenType.DOT) //
						.sequence(ETokenType.IDENTIFIER) //
						.skipNested(ETokenType.LT, ETokenType.GT) //
						.skipNested(ETokenType.LPAREN, ETokenType.RPAREN) //
						.optional(ETokenType.COMMA));
		return createRecognizer(start -> start //
				.repeated(ETokenType.EOL) //
				.sequence(ETokenType.COLON) //
				.repeated(ETokenType.EOL) //
				.repeatedSubRecognizer(singleSuperClassRecogniser));
	}

	/**
	 * Matches 'where T : Bound<X>, U : Other', with one 'name : bound' pair per repetition.
	 */
	private RecognizerBase<EKotlinParserStates> createWhereRecogniser() {
		RecognizerBase<EKotlinParserStates> whereTypeRecogniser = createRecognizer(
				start -> start //
						.repeated(ETokenType.IDENTIFIER, ETokenType.COLON, ETokenType.IDENTIFIER) //
						.skipNested(ETokenType.LT, ETokenType.GT) //
						.optional(ETokenType.COMMA));
		return createRecognizer(start -> start //
				.sequence(ETokenType.WHERE) //
				.repeatedSubRecognizer(whereTypeRecogniser));
	}

	/**
	 * typeFollowRecognizer consumes receiver prefixes such as 'List<T>.' in 'val <T>
	 * List<T>.last'. markStart sits before that prefix, so the name range covers the receiver as
	 * well as the property name.
	 */
	private void createPropertyRule(ETokenType propertyKeyword) {
		RecognizerBase<EKotlinParserStates> typeFollowRecognizer = createRecognizer(
				start -> start.sequence(ETokenType.IDENTIFIER)
						.skipNested(ETokenType.LT, ETokenType.GT).sequence(ETokenType.DOT));
		RecognizerBase<EKotlinParserStates> attributeRule = inState(EKotlinParserStates.TOP_LEVEL,
				EKotlinParserStates.IN_TYPE) //
						.repeated(MODIFIERS) //
						.sequence(propertyKeyword) //
						.skipNested(ETokenType.LT, ETokenType.GT)
						.markStart()
						.repeatedSubRecognizer(typeFollowRecognizer)
						.sequence(KEYWORD_OR_IDENTIFIER) //
						.createNode(EShallowEntityType.ATTRIBUTE, "property",
								INameResolver.ofRange(0, -1)) //
						.optionalSubRecognizer(createReturnTypeRecognizer());

		// With '=' or 'by', the initializer or delegate expression is consumed before accessors
		// are checked. The second call lets a declaration go straight to accessors or end.
		endWithPossibleGetterOrSetter(completeStatementRule(
				attributeRule.sequence(ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.BY))));
		endWithPossibleGetterOrSetter(attributeRule);
	}

	/**
	 * Three alternatives are built: two accessors, one accessor, or none. Each accessor
	 * alternative is gated by a precondition that looks past line breaks and a modifier for 'get'
	 * or 'set'.
	 */
	private void endWithPossibleGetterOrSetter(
			RecognizerBase<EKotlinParserStates> attributeRule) {
		attributeRule.preCondition(createPreGetterAndSetterPrecondition())
				.skipWhile(ETokenType.EOL) //
				.parseOnce(EKotlinParserStates.IN_PROPERTY) //
				.skipWhile(ETokenType.EOL) //
				.parseOnce(EKotlinParserStates.IN_PROPERTY) //
				.endNode();

		attributeRule.preCondition(createGetterOrSetterPrecondition())
				.skipWhile(ETokenType.EOL) //
				.parseOnce(EKotlinParserStates.IN_PROPERTY) //
				.endNode();
		attributeRule.endNode();
	}

	/**
	 * Accepts optional line breaks and a modifier, then 'get' or 'set'.
	 */
	private RecognizerBase<EKotlinParserStates> createGetterOrSetterPrecondition() {
		return createRecognizer(start -> start.skipWhile(ETokenType.EOL).optional(MODIFIERS)
				.sequence(ITokenMatcher.anyOfType(ETokenType.GET, ETokenType.SET)));
	}

	/**
	 * Accepts a pair of accessors in three shapes: two bare accessors, an accessor with '(...) =
	 * expression' followed by another, and an accessor with '(...) { ... }' followed by another.
	 */
	private RecognizerBase<EKotlinParserStates> createPreGetterAndSetterPrecondition() {
		return createRecognizer(start -> {
			RecognizerBase<EKotlinParserStates> firstGetterSetter = start //
					.skipWhile(ETokenType.EOL).optional(MODIFIERS) //
					.sequence(ITokenMatcher.anyOfType(ETokenType.GET, ETokenType.SET));
			firstGetterSetter.skipWhile(ETokenType.EOL).optional(MODIFIERS) //
					.sequence(ITokenMatcher.anyOfType(ETokenType.GET, ETokenType.SET));
			RecognizerBase<EKotlinParserStates> getterSetterWithBodyRule = firstGetterSetter
					.sequenceBefore(ETokenType.LPAREN) //
					.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);

			// Expression-bodied accessor: the expression is consumed by the statement tail before
			// the second accessor is looked for.
			completeStatementRule(getterSetterWithBodyRule.sequence(ETokenType.EQ)) //
					.skipWhile(ETokenType.EOL).optional(MODIFIERS) //
					.sequence(ITokenMatcher.anyOfType(ETokenType.GET, ETokenType.SET));
			getterSetterWithBodyRule.sequenceBefore(ETokenType.LBRACE) //
					.skipNested(ETokenType.LBRACE, ETokenType.RBRACE) //
					.skipWhile(ETokenType.EOL).optional(MODIFIERS) //
					.sequence(ITokenMatcher.anyOfType(ETokenType.GET, ETokenType.SET));
		});
	}

	/**
	 * In IN_PROPERTY, 'get' or 'set' becomes a METHOD node named after the keyword. markStart
	 * comes after the optional modifier, so e.g. 'private' is left out of the name.
	 */
	private void createPropertyGetterRule(ETokenType tokenType) {
		RecognizerBase<EKotlinParserStates> plainGetterSetterRule = inState(
				EKotlinParserStates.IN_PROPERTY) //
						.optional(MODIFIERS) //
						.markStart()
						.sequence(tokenType) //
						.createNode(EShallowEntityType.METHOD, "method",
								INameResolver.firstMatchedTokenText());

		// Parameters like '(value)' are skipped. Then either '= expression' is parsed once in
		// IN_METHOD, or a braced body is parsed until '}'.
		RecognizerBase<EKotlinParserStates> methodRule = plainGetterSetterRule //
				.sequenceBefore(ETokenType.LPAREN) //
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);

		methodRule.sequence(ETokenType.EQ) //
				.repeated(ETokenType.EOL) //
				.parseOnce(EKotlinParserStates.IN_METHOD) //
				.endNode();

		methodRule.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE) //
				.endNode();

		// A bare 'get' or 'private set' without parameters ends the node at once.
		plainGetterSetterRule.endNode();
	}

	/**
	 * Matches '[modifier] [constructor] ( parameters )' and parses each parameter in
	 * IN_PRIMARY_CONSTRUCTOR. Both 'class A(val x: Int)' and 'class A private constructor(x: Int)'
	 * fit.
	 */
	private RecognizerBase<EKotlinParserStates> createPrimaryConstructorRecognizer() {
		return createRecognizer(start -> start //
				.optional(MODIFIERS) //
				.markStart()
				.optional(ETokenType.CONSTRUCTOR) //
				.sequence(ETokenType.LPAREN) //
				.parseMultiple(EKotlinParserStates.IN_PRIMARY_CONSTRUCTOR) //
				.sequence(ETokenType.RPAREN));
	}

	/**
	 * The first fun rule requires at least one modifier and allows line breaks before 'fun'. The
	 * second covers fun with any modifiers on the same line.
	 */
	private void createMethodRules() {
		// Extension functions with an annotated receiver are registered before the general fun
		// rules, which share the same modifiers-and-'fun' start.
		createReceiverAnnotatedMethodRules();
		// The name range starts at markStart, after any type parameters, and runs up to the token
		// before '('. For 'fun <T> List<T>.foo(' it therefore covers the receiver as well.
		finishMethodRule(inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_TYPE, EKotlinParserStates.IN_METHOD) //
				.sequence(MODIFIERS).repeated(ETokenType.EOL) //
				.sequence(ETokenType.FUN) //
				.skipNested(ETokenType.LT, ETokenType.GT) //
				.markStart()
				.skipBefore(ETokenType.LPAREN), "method");
		finishMethodRule(inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_TYPE, EKotlinParserStates.IN_METHOD) //
				.repeated(MODIFIERS) //
				.sequence(ETokenType.FUN) //
				.skipNested(ETokenType.LT, ETokenType.GT) //
				.markStart() //
				.skipBefore(ETokenType.LPAREN), "method");

		// init blocks become 'constructor' METHOD nodes. The name is the first token after
		// markStart, which is 'init'.
		inState(EKotlinParserStates.IN_TYPE) //
				.optional(MODIFIERS) //
				.markStart() //
				.sequence(ETokenType.INIT) //
				.createNode(EShallowEntityType.METHOD, "constructor",
						INameResolver.firstMatchedTokenText()) //
				.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE) //
				.endNode();
		
		// Secondary constructors reuse finishMethodRule. A delegation such as ': this(x)' is
		// matched by the first alternative of the return type recognizer.
		finishMethodRule(inState(EKotlinParserStates.IN_TYPE) //
				.optional(MODIFIERS) //
				.markStart() //
				.sequence(ETokenType.CONSTRUCTOR), "constructor");
	}

	/**
	 * A META node is created for the receiver annotation, and parsing then continues in
	 * AFTER_RECEIVER_ANNOTATION. Here the tokens are modifier, 'fun', '@', target, ':', name, so
	 * the annotation name starts at index 5.
	 */
	private void createReceiverAnnotatedMethodRules() {
		// Extension functions with receiver annotation
		inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_TYPE).sequence(MODIFIERS)
				.repeated(ETokenType.EOL) //
				.sequence(ETokenType.FUN) //
				.skipNested(ETokenType.LT, ETokenType.GT) //
				.sequence(ETokenType.AT, KEYWORD_OR_IDENTIFIER, ETokenType.COLON,
						KEYWORD_OR_IDENTIFIER) //
				.repeated(ETokenType.DOT, KEYWORD_OR_IDENTIFIER) //
				.createNode(EShallowEntityType.META, "annotation", INameResolver.ofRange(5, -1)) //
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN) //
				.endNodeWithContinuation(EKotlinParserStates.AFTER_RECEIVER_ANNOTATION);
		// Without a modifier the tokens are 'fun', '@', target, ':', name, so the name starts at
		// index 4.
		inState(EKotlinParserStates.TOP_LEVEL, EKotlinParserStates.IN_TYPE).sequence(ETokenType.FUN) //
				.skipNested(ETokenType.LT, ETokenType.GT) //
				.sequence(ETokenType.AT, KEYWORD_OR_IDENTIFIER, ETokenType.COLON,
						KEYWORD_OR_IDENTIFIER) //
				.repeated(ETokenType.DOT, KEYWORD_OR_IDENTIFIER) //
				.createNode(EShallowEntityType.META, "annotation", INameResolver.ofRange(4, -1)) //
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN) //
				.endNodeWithContinuation(EKotlinParserStates.AFTER_RECEIVER_ANNOTATION);
		
		// The function itself is matched in the continuation state, from markStart up to '(', and
		// finished as a 'function' METHOD.
		finishMethodRule(inState(EKotlinParserStates.AFTER_RECEIVER_ANNOTATION) //
				.markStart() //
				.skipBefore(ETokenType.LPAREN), "function");
	}

	/**
	 * After the name, parameters are skipped as one unit, then an optional return type and where
	 * clause follow. Three endings are possible: an expression body '= expr' parsed once in
	 * IN_METHOD, a braced body possibly on a later line, or no body at all.
	 */
	private void finishMethodRule(RecognizerBase<EKotlinParserStates> rule, String subtype) {
		RecognizerBase<EKotlinParserStates> methodRule = rule //
				.createNode(EShallowEntityType.METHOD, subtype, INameResolver.ofRange(0, -1)) //
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optionalSubRecognizer(createReturnTypeRecognizer())
				.optionalSubRecognizer(createWhereRecogniser());

		methodRule.sequence(ETokenType.EQ) //
				.repeated(ETokenType.EOL) //
				.parseOnce(EKotlinParserStates.IN_METHOD) //
				.endNode();

		methodRule.repeated(ETokenType.EOL) //
				.sequence(ETokenType.LBRACE) //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE) //
				.endNode();

		methodRule.endNode();
	}

	/**
	 * There are two alternatives. The first is ': super(...)' or ': this(...)' delegation. The
	 * second is ': Type' with optional line breaks around the colon, where the type is a run of
	 * VALID_TYPE_TOKEN_TYPES, so 'Map<String, List<Int>>?' and '(Int) -> Unit' both fit.
	 */
	private RecognizerBase<EKotlinParserStates> createReturnTypeRecognizer() {
		return createRecognizer(start -> {
			start.sequence(ETokenType.COLON).sequence(ITokenMatcher.anyOfType(ETokenType.SUPER, ETokenType.THIS)).skipNested(ETokenType.LPAREN, ETokenType.RPAREN);
			start.optional(ETokenType.EOL).sequence(ETokenType.COLON).optional(ETokenType.EOL)
				.repeated(VALID_TYPE_TOKEN_TYPES)
				.optional(ETokenType.EOL);
		});
	}

	/**
	 * Each branch only looks at the first token without consuming it. '{' parses a lambda in
	 * IN_LAMBDA, while if, try and when are parsed once in IN_STATEMENT, where the conditional,
	 * try and when rules are registered.
	 */
	private RecognizerBase<EKotlinParserStates> createSubExpressionRecognizer() {
		RecognizerBase<EKotlinParserStates> subExpressionRule = createRecognizer(start -> start
				.sequenceBefore(ETokenType.LBRACE) //
				.parseOnce(EKotlinParserStates.IN_LAMBDA));
		subExpressionRule.sequenceBefore(ETokenType.IF) //
				.parseOnce(EKotlinParserStates.IN_STATEMENT);
		subExpressionRule.sequenceBefore(ETokenType.TRY) //
				.parseOnce(EKotlinParserStates.IN_STATEMENT);
		subExpressionRule.sequenceBefore(ETokenType.WHEN) //
				.parseOnce(EKotlinParserStates.IN_STATEMENT);

		return subExpressionRule;
	}

	private void createSubExpressionRules() {
		// Lambda with explicit parameters: after '{', everything up to the first '->' or '}' at
		// depth zero is skipped, so '{ (a, b), c -> ... }' works. If '}' comes first, the '->'
		// step does not match and the parameterless rule below covers the lambda.
		inState(EKotlinParserStates.IN_LAMBDA) //
				.sequence(ETokenType.LBRACE) //
				.skipBeforeWithNesting(
						ITokenMatcher.anyOfType(ETokenType.ARROW, ETokenType.RBRACE),
						OPENING_BRACKETS, CLOSING_BRACKETS)
				.sequence(ETokenType.ARROW) //
				.createNode(EShallowEntityType.METHOD, "lambda") //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE) //
				.endNode();

		// The body is parsed in IN_METHOD starting right after '{'.
		inState(EKotlinParserStates.IN_LAMBDA) //
				.sequence(ETokenType.LBRACE) //
				.createNode(EShallowEntityType.METHOD, "lambda") //
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE) //
				.endNode(); // lambda without explicitly declared parameters

		// Inside a method, '{ x ->' is recognized directly as a single-parameter lambda, whose
		// body is parsed up to the closing brace.
		inState(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.LBRACE, ETokenType.IDENTIFIER, ETokenType.ARROW) //
				.createNode(EShallowEntityType.METHOD, "lambda") // lambda with a single named parameter
				.parseUntil(EKotlinParserStates.IN_METHOD) //
				.sequence(ETokenType.RBRACE) //
				.endNode();

		// Blank lines between when branches are consumed without creating a node.
		inState(EKotlinParserStates.IN_WHEN) //
				.sequence(ETokenType.EOL);

		// An 'else ->' branch becomes a META node whose body is a block or a single statement via
		// endWithBlock.
		endWithBlock(inState(EKotlinParserStates.IN_WHEN) //
				.sequence(ETokenType.ELSE, ETokenType.ARROW) //
				.createNode(EShallowEntityType.META, "else"));

		// Any other branch skips its condition through the first '->' at bracket depth zero, so
		// 'in listOf(1, 2) ->' is read as one condition. The node is named from the condition's
		// first token, e.g. 'is' for 'is Foo ->'.
		endWithBlock(inState(EKotlinParserStates.IN_WHEN) //
				.skipAfterWithNesting(ETokenType.ARROW, OPENING_BRACKETS, CLOSING_BRACKETS) //
				.createNode(EShallowEntityType.META, "case", INameResolver.firstMatchedTokenText()));
	}
}
