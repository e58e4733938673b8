/*
 * Defines the Dart grammar of a shallow parser by filling in the rule hooks of a C-style base
 * parser. Each overridden create…Rules method registers recognizers for parser states such as
 * TOP_LEVEL, IN_TYPE, IN_ENUM, IN_METHOD, IN_EXPRESSION and IN_SWITCH_EXPRESSION. These
 * recognizers match token sequences and create META, TYPE, METHOD, ATTRIBUTE or STATEMENT nodes,
 * then descend into nested states through parseUntil or parseOnce. Most overrides register their
 * Dart rules before calling the superclass version. The base class also reads matcher hooks such
 * as getIdentifierMatcher, getTypeModifier and typePattern. parseTopLevelWithErrors appends an EOF
 * token before any rule runs.
 */
package eu.galriro.check.framework.shallowparser.languages.dart;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfClass;
import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ETokenType.*;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofRange;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofString;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.previousTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.*;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.ArrayList;
import java.util.List;

/** Shallow parser for the Dart language */
public class DartShallowParser extends CStyleShallowParserBase {

	@Override
	protected void createSimpleStatementRule() {
		// Adds no Dart-specific statement rule and only keeps the base behaviour.
		super.createSimpleStatementRule();
	}

	/** This variant of the method adds an EOF token after the other
	 * tokens.
	 */
	@Override
	public List<ShallowEntity> parseTopLevelWithErrors(List<IToken> tokens) throws ShallowParserException {
		// Copies the input so the caller's list is not changed when the EOF token is appended.
		List<IToken> modifiedTokens = new ArrayList<>(tokens);
		// The EOF token takes its position from the last real token, so an empty input gets none;
		// getLast would throw on an empty list.
		if (!tokens.isEmpty()) {
			modifiedTokens.add(TokenStreamUtils.createToken(tokens.getLast(), "", ETokenType.EOF));
		}
		return super.parseTopLevelWithErrors(modifiedTokens);
	}

	/**
	 * Tokens accepted wherever a name is expected: plain identifiers plus Dart contextual keywords
	 * and the other token types listed. getIdentifierMatcher returns this matcher, and typePattern
	 * and the method-name recogniser use it.
	 */
	private static final ITokenMatcher VALID_IDENTIFIERS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER,
			ETokenType.ASYNC, ETokenType.AWAIT, ETokenType.DYNAMIC, ETokenType.GET, ETokenType.LET, ETokenType.SET,
			ETokenType.VALUE, ETokenType.VAR, ETokenType.RECORD, ETokenType.FINAL, ETokenType.CONST,
			ETokenType.QUESTION, ETokenType.FACTORY, ETokenType.LATE, ETokenType.EXTERNAL, ETokenType.OF);

	/**
	 * Built-in type keywords. They can start a type in typePattern, stand as a method name, appear
	 * in ATTRIBUTE_TOKENS and precede operator.
	 */
	private static final ITokenMatcher PRIMITIVE_TYPES = ITokenMatcher.anyOfType(ETokenType.VOID, ETokenType.BYTE,
			ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.CHAR,
			ETokenType.BOOL, ETokenType.STRING, ETokenType.OBJECT, ETokenType.SBYTE, ETokenType.USHORT, ETokenType.UINT,
			ETokenType.ULONG, ETokenType.NUM, ETokenType.NUMBER, ETokenType.FUNCTION);

	@Override
	protected void createMetaRules() {
		// Erzeuge Meta-Einträge für Library Deklarationen
		inState(TOP_LEVEL, IN_MODULE)
				.markStart().sequence(LIBRARY).optional(IDENTIFIER)
				.markStart().skipAfter(SEMICOLON).createNode(META, "library", ofRange(-1, -2)).endNode();

		// Erzeuge Meta-Einträge für Part Deklarationen
		inState(TOP_LEVEL, IN_MODULE).markStart().sequence(PART, STRING_LITERAL)
				.markStart().skipAfter(SEMICOLON).createNode(META, "part", ofRange(-1, -2)).endNode();

		// Erzeuge Meta-Einträge für Part + Of Deklarationen
		inState(TOP_LEVEL, IN_MODULE).markStart().sequence(PART, OF, IDENTIFIER)
				.markStart().skipAfter(SEMICOLON).createNode(META, "part_of", ofRange(-1, -2)).endNode();

		// Erzeuge Meta-Einträge für Imports
		inState(TOP_LEVEL, IN_MODULE).sequence(IMPORT).skipAfter(SEMICOLON)
				.createNode(META, firstMatchedTokenText(), ofRange(1, -2)).endNode();
		
		// Erzeuge Meta-Einträge für pragma-Annotationen
		inAnyState()
			.sequence(PRAGMA).repeated(DOT, IDENTIFIER)
			.createNode(META, "annotation", "pragma")
			.skipNested(LPAREN, RPAREN)
			.endNode();

		// Erzeuge Meta-Einträge für override-Annotationen
		inAnyState()
			.sequence(OVERRIDE).repeated(DOT, IDENTIFIER)
			.createNode(META, "annotation", "override")
			.skipNested(LPAREN, RPAREN)
			.endNode();

		// Erzeuge Meta-Einträge für andere Annotationen
        inAnyState()
            .sequence(AT, IDENTIFIER).repeated(DOT, IDENTIFIER)
            .createNode(META, "annotation", ofRange(1, -1)) // Unterdrücke @ im Namen
            .skipNested(LPAREN, RPAREN)
            .endNode();

		// Base meta rules are registered after the Dart ones.
		super.createMetaRules();
	}

	@Override
	protected void createTypeRules() {
		// Registers the enum rule first, then the extension rule, then the base type rules.
		createEnumTypeRule();

		// Erzeuge Typen für Dart-Erweiterungen
		inState(TOP_LEVEL)
				.markStart().sequence(EXTENSION, IDENTIFIER)
				.skipBefore(anyOfType(SEMICOLON, LBRACE))
				.sequence(LBRACE)
				.createNode(EShallowEntityType.TYPE, "extension", secondMatchedTokenText())
				.parseUntil(IN_TYPE)
				.sequence(RBRACE)
				.endNode();
		super.createTypeRules();
	}

	/**
	 * Names the enum by the identifier just before the current position. skipAfter(LBRACE) passes
	 * over any clauses between the name and the body. Both endings share the recognizer up to the
	 * IN_ENUM content. For enum Color { red, green; final int v; }, the literals are parsed in
	 * IN_ENUM up to the semicolon, and the members after it are parsed in IN_TYPE up to the
	 * closing brace. Without a semicolon, the enum closes at the brace.
	 */
	private void createEnumTypeRule() {
		// Enum-Deklarationen erzeugen
		RecognizerBase<EGenericParserStates> typeNode = inState(TOP_LEVEL, IN_TYPE)
				.repeated(getTypeModifier())
				.sequence(ENUM, IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, "enum", previousTokenText());

		// Beginne die Aufnahme der Elemente
		RecognizerBase<EGenericParserStates> inEnumRule = typeNode
				.skipAfter(LBRACE)
				.parseUntil(IN_ENUM);

		// Folgen weitere Deklarationen?
		inEnumRule.sequence(SEMICOLON)
				// ...dann werden diese als Typ-Inhalt geparst
				.parseUntil(IN_TYPE).sequence(RBRACE)
				.endNode();

		// Enum wird mit } abgeschlossen
		inEnumRule.sequence(RBRACE).endNode();
	}

	@Override
	public ITokenMatcher getTypeKeywordsMatcher() {
		// EXTENSION appears here and in getTypeModifier, and it also has its own rule in
		// createTypeRules.
		return anyOfType(CLASS, INTERFACE, ENUM, STRUCT, MIXIN, TYPE, EXTENSION, SEALED);
	}

	@Override
	protected ITokenMatcher getTypeModifier() {
		// Modifiers that may repeat before enum. typePattern also accepts them as leading modifier
		// keywords.
		return anyOfType(PUBLIC, PRIVATE, ABSTRACT, STATIC, FINAL, EXTENSION, BASE);
	}

	@Override
	protected void createBasicBlockRules() {
		// Catch-Statements erzeugen
		inState(IN_METHOD)
				.sequence(ON, IDENTIFIER).repeated(DOT, IDENTIFIER)
				.sequence(CATCH, LPAREN, IDENTIFIER)
				.repeated(COMMA, IDENTIFIER)
				.sequence(RPAREN, LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "catch")
				.parseUntil(IN_METHOD)
				.sequence(RBRACE)
				.endNode();

		// Switch-Statements
		inState(IN_METHOD)
				.sequence(SWITCH)
				.sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.sequence(LBRACE)
				.notFollowedBySequence(CASE)
				.createNode(EShallowEntityType.STATEMENT, "switch")
				.parseUntil(IN_SWITCH_EXPRESSION)
				.sequence(RBRACE)
				.optional(SEMICOLON).endNode();

		// Try/Catch/.. Statements
		createBasicBlockRule(getBlockRuleStart(), anyOfType(TRY, ON), anyOfType(CATCH, FINALLY, DYNAMIC, ON), true, false, firstMatchedTokenText());
		
		super.createBasicBlockRules();
	}

	@Override
	protected ITokenMatcher getOptionalTokensBeforeBlockBraces() {
		// Tokens that may stand between a block keyword and its brace, such as the dotted type in
		// on io.FileException {.
		return anyOfType(IDENTIFIER, ON, DOT);
	}

	@Override
	protected void createClassElementsRules() {
		// Function-typed declarations and constructors with initializer lists are registered
		// before the generic member-method rules. Their heads, a name followed by a parenthesised
		// list, would also fit the member pattern. The member rules reject a following colon so
		// that initializer-list constructors stay with createInitializerListRules.
		createFunctionClassRules();
		createInitializerListRules();
		createLocalMethodsRules();
		createAttributeRules();
		createEnumAttributeRules();
		createOperatorOverrideRules();
		createMemberMethodsRules();
	}

	/**
	 * Regeln für Deklarationen mit Function-Typen (Zuweisung mit = oder Getter mit =>)
	 */
	private void createFunctionClassRules() {
		// Matches int Function(int) handler = …. The peekAhead leaves the = in the stream, and
		// completeMethod's assignment branch then consumes it and creates the node.
		completeMethod("method", inState(IN_TYPE,IN_ENUM,TOP_LEVEL, IN_METHOD)
				.subRecognizer(createTypeRecogniser())
				.sequence(FUNCTION)
				.skipNested(LPAREN, RPAREN)
				.subRecognizer(createMethodNameRecogniser())
				.peekAhead(EQ)

		);		
		// The same declaration without a return type before Function.
		completeMethod("method", inState(IN_TYPE,IN_ENUM,TOP_LEVEL, IN_METHOD)
				.sequence(FUNCTION)
				.skipNested(LPAREN, RPAREN)
				.subRecognizer(createMethodNameRecogniser())
				.peekAhead(EQ)

		);
		
		// Function-typed getters such as Function(int) get handler => …, with an optional return
		// type. The arrow is only peeked, so completeMethod consumes it.
		completeMethod("method", inState(IN_TYPE,IN_ENUM,TOP_LEVEL, IN_METHOD)
				.optionalSubRecognizer(createTypeRecogniser())
				.sequence(FUNCTION)
				.skipNested(LPAREN, RPAREN)
				.sequence(GET)
				.subRecognizer(createMethodNameRecogniser())
				.peekAhead(DOUBLE_ARROW)
		);
		completeMethod("method", inState(IN_TYPE,IN_ENUM,TOP_LEVEL, IN_METHOD)
				.sequence(FUNCTION)
				.skipNested(LPAREN, RPAREN)
				.sequence(GET)
				.subRecognizer(createMethodNameRecogniser())
				.peekAhead(DOUBLE_ARROW)
		);
	}

	/**
	 * Regeln für Konstruktoren mit Initializer-Liste
	 */
	private void createInitializerListRules() {
		// Tokens allowed between the colon of an initializer list and the constructor body: whole
		// keyword, operator, literal and identifier classes, plus the punctuation listed, so
		// assignments, asserts, calls and generic arguments can be skipped.
		ITokenMatcher validInitializerListTokens =
				anyOfClass(ETokenClass.KEYWORD,
						ETokenClass.OPERATOR,
						ETokenClass.LITERAL,
						ETokenClass.IDENTIFIER)
				.or(anyOfType(COMMA, DOT, LPAREN, RPAREN, NULL, DOUBLE_QUESTION, EQ, ARROW, CONST, LBRACK, RBRACK, ASSERT, LT, GT, SPREAD_OPERATOR));

		{
			// Matches a constructor that calls super, such as Foo.named(int x) : super(x). The
			// node is named by the first identifier after markStart, Foo in this example. The
			// shared prefix then splits into a ; ending and a block ending whose body is skipped
			// with brace nesting.
			RecognizerBase<EGenericParserStates> superCallAlternative = inState(IN_TYPE, IN_ENUM)
					.skipBefore(getIdentifierMatcher())
					.markStart()
					.repeated(IDENTIFIER, DOT)
					.sequence(IDENTIFIER, LPAREN)
					.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
					.sequence(COLON, SUPER, LPAREN)
					.createNode(EShallowEntityType.METHOD, "method", firstMatchedTokenText())
					.skipAfterWithNesting(RPAREN, LPAREN, RPAREN);

			superCallAlternative
					.sequence(SEMICOLON)
					.endNode();
			superCallAlternative
					.sequence(LBRACE).skipAfterWithNesting(RBRACE, LBRACE, RBRACE)
					.endNode();
		}
		{
			inState(IN_TYPE, IN_ENUM)
					.skipBefore(getIdentifierMatcher())
					.markStart()
					.repeated(IDENTIFIER, DOT)
					.sequence(IDENTIFIER, LPAREN)
					.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
					.sequence(COLON, SUPER, LPAREN)
					.createNode(EShallowEntityType.METHOD, "method", firstMatchedTokenText())
					.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
					.sequence(SEMICOLON)
					.endNode();
		}

		{
			// Matches an initializer list followed by a body, such as Point(this.x) : y = x * 2 {
			// … }. The body is parsed in IN_METHOD. A brace followed by a spread operator is not
			// taken as the body.
			inState(IN_TYPE, IN_ENUM)
					.skipBefore(getIdentifierMatcher())
					.markStart()
					.repeated(IDENTIFIER, DOT)
					.sequence(IDENTIFIER, LPAREN)
					.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
					.sequence(COLON)
					.skipWhile(validInitializerListTokens)
					.sequence(LBRACE).notFollowedBySequence(SPREAD_OPERATOR)
					.createNode(EShallowEntityType.METHOD, "method", firstMatchedTokenText())
					.parseUntil(IN_METHOD)
					.sequence(RBRACE)
					.endNode();
		}
		{
			// Matches an initializer list that ends at a semicolon, with brace nesting so that a
			// set or map literal in it does not end the match early, for example Foo() : _m = {a,
			// b};.
			inState(IN_TYPE, IN_ENUM)
					.skipBefore(getIdentifierMatcher())
					.markStart()
					.repeated(IDENTIFIER, DOT)
					.sequence(IDENTIFIER, LPAREN)
					.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
					.sequence(COLON)
					.skipAfterWithNesting(SEMICOLON,
							List.of(LBRACE),
							List.of(RBRACE))
					.createNode(EShallowEntityType.METHOD, "method", firstMatchedTokenText())
					.endNode();
		}

		{

			// Matches a named constructor with an initializer list inside a type and hands the
			// body to completeMethod. Its parameter list is skipped up to the first closing
			// parenthesis, without nesting.
			completeMethod("method", inState(IN_TYPE)
					.skipBefore(getIdentifierMatcher())
					.markStart()
					.sequence(IDENTIFIER).optional(DOT, IDENTIFIER)
					.sequence(LPAREN)
					.skipAfter(RPAREN)
					.sequence(COLON)
					.skipWhile(validInitializerListTokens)
			);
		}
	}

	/**
	 * Each enum literal, such as red or red(1), becomes an attribute named by its identifier. The
	 * comma is optional so that the last literal before ; or } also matches.
	 */
	private void createEnumAttributeRules() {
		// Enum-Literale werden als Attribute geparst
		inState(IN_ENUM)
				.markStart()
				.sequence(IDENTIFIER)
				.skipNested(LPAREN, RPAREN)
				.optional(COMMA)
				.createNode(EShallowEntityType.ATTRIBUTE, "enum literal", firstMatchedTokenText())
				.endNode();
	}

	private void createLocalMethodsRules() {
		// Matches local functions inside a method body, such as Future<void> load() async {. The
		// brace or arrow is only peeked so that completeMethod can pick the matching body form.
		completeMethod("local method", inState(IN_METHOD)
				.subRecognizer(createTypeRecogniser())
				.subRecognizer(createMethodNameRecogniser())
				.sequence(LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.optional(ASYNC)
				.peekAheadAnyOf(LBRACE, DOUBLE_ARROW)
		);

		// The same match for a local function without a return type.
		completeMethod("local method", inState(IN_METHOD)
				.subRecognizer(createMethodNameRecogniser())
				.sequence(LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.optional(ASYNC)
				.peekAheadAnyOf(LBRACE, DOUBLE_ARROW)
		);

	}


	private void createAttributeRules() {	
		// Matches at most one modifier or built-in type token, then the name. For example, int
		// count = 0; gives an attribute named count, and a bare x; also matches.
		RecognizerBase<EGenericParserStates> attributeDeclarationAlternative = inState(IN_TYPE)
				.optional(ATTRIBUTE_TOKENS)
				.skipNested(LT, GT)
				.markStart()
				.sequence(IDENTIFIER);

		attributeDeclarationAlternative.sequence(SEMICOLON)
				.createNode(EShallowEntityType.ATTRIBUTE, "attribute", firstMatchedTokenText())
				.endNode();

		// Skips to the semicolon with brace nesting, so a semicolon inside a brace-delimited
		// initializer does not end the attribute.
		attributeDeclarationAlternative.sequence(EQ)
				.skipAfterWithNesting(SEMICOLON, LBRACE, RBRACE)
				.createNode(EShallowEntityType.ATTRIBUTE, "attribute", firstMatchedTokenText())
				.endNode();
	}

	/**
	 * Must stay below PRIMITIVE_TYPES, because static fields initialise in textual order.
	 */
	private static final ITokenMatcher ATTRIBUTE_TOKENS = anyOfType(FINAL, STATIC, LATE).or(PRIMITIVE_TYPES);

	private void createOperatorOverrideRules() {
		// Matches an operator with an arrow body, such as bool operator ==(Object o) => …;.
		// skipAfter(LPAREN) passes over the operator symbol. The arrow body is skipped to the
		// first semicolon without nesting. All three operator nodes are created without a name.
		inState(IN_TYPE, IN_ENUM)
				.optional(getIdentifierMatcher().or(PRIMITIVE_TYPES))
				.sequence(OPERATOR)
				.skipAfter(LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.sequence(DOUBLE_ARROW)
				.skipAfter(SEMICOLON)
				.createNode(EShallowEntityType.METHOD, "operator")
				.endNode();

		// An operator with a block body, which is parsed in IN_METHOD.
		inState(IN_TYPE, IN_ENUM)
				.optional(getIdentifierMatcher().or(PRIMITIVE_TYPES))
				.sequence(OPERATOR)
				.skipAfter(LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.sequence(LBRACE)
				.createNode(EShallowEntityType.METHOD, "operator")
				.parseUntil(IN_METHOD)
				.sequence(RBRACE)
				.endNode();

		// An operator declared without a body, ending at a semicolon.
		inState(IN_TYPE, IN_ENUM)
				.optional(getIdentifierMatcher().or(PRIMITIVE_TYPES))
				.sequence(OPERATOR)
				.skipAfter(LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.sequence(SEMICOLON)
				.createNode(EShallowEntityType.METHOD, "operator")
				.endNode();
	}

	private void createMemberMethodsRules() {
		// Matches a method with a return type, including setters such as void set value(int v) {.
		// A colon after the parameters excludes initializer-list constructors, which
		// createInitializerListRules handles.
		completeMethod("method", inState(IN_TYPE,IN_ENUM,TOP_LEVEL)
				.subRecognizer(createTypeRecogniser())
				.optional(SET)
				.subRecognizer(createMethodNameRecogniser())
				.sequence(LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.notFollowedBySequence(COLON)

		);
		// The same match without a return type, which also covers plain constructors such as
		// Foo(this.x);.
		completeMethod("method", inState(IN_TYPE,IN_ENUM,TOP_LEVEL)
				.subRecognizer(createMethodNameRecogniser())
				.sequence(LPAREN)
				.skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.notFollowedBySequence(COLON)

		);
		// Getter without parentheses, possibly with a return type; the name after get is marked
		// as the node name. An abstract getter ends with a semicolon.
		completeMethod("method", inState(IN_TYPE,IN_ENUM,TOP_LEVEL)
				.optionalSubRecognizer(createTypeRecogniser()).sequence(GET)
				.markStart()
				.subRecognizer(createMethodNameRecogniser())
		);
	}
	
	/** Completes a method rule with the possible bodies: a block, a semicolon,
	 * an arrow expression or an assignment.
	 *
	 * @param subtype the subtype of the created method entities
	 * @param start the recognizer that has already matched the method head
	 */
	private void completeMethod(String subtype, RecognizerBase<EGenericParserStates> start) {
		// skipBefore passes over any tokens before the body, such as async in f() async {, up to
		// the first brace, semicolon, arrow or =. The four alternatives branch from this shared
		// point. Where the head used the method-name recogniser, firstMatchedTokenText gives the
		// marked name.
		RecognizerBase<EGenericParserStates> alternative = start
				.skipBefore(anyOfType(LBRACE, SEMICOLON, DOUBLE_ARROW, EQ));
		
		alternative.sequence(LBRACE)
				.createNode(EShallowEntityType.METHOD, subtype, firstMatchedTokenText())
				.parseUntil(IN_METHOD).sequence(RBRACE)
				.endNode();

		// A bodiless declaration ending at a semicolon, such as an abstract method.
		alternative
				.sequence(SEMICOLON)
				.createNode(EShallowEntityType.METHOD, subtype, firstMatchedTokenText())
				.endNode();

		// For arrow bodies, a map literal of string keys, a brace block, or one expression
		// statement parsed once in IN_METHOD, such as => x * 2;, is accepted.
		RecognizerBase<EGenericParserStates> lambdaAlternative = alternative
			.sequence(DOUBLE_ARROW)
			.createNode(EShallowEntityType.METHOD, subtype, firstMatchedTokenText());

		createMapInitializationRule(lambdaAlternative);

		lambdaAlternative
			.sequence(LBRACE)
			.parseUntil(IN_METHOD)
			.sequence(RBRACE)
			.endNode();
		
		lambdaAlternative.parseOnce(IN_METHOD)
			.endNode();

		// Lambda-Blöcke in Ausdrücken
		inState(IN_EXPRESSION)
				.sequence(LBRACE)
				.createNode(EShallowEntityType.METHOD, "lambda")
				.parseUntil(IN_METHOD)
				.sequence(RBRACE)
				.endNode();

		// The assignment form used by function-typed declarations: after =, either a brace block
		// or one parsed statement, such as = (x) => x + 1;.
		RecognizerBase<EGenericParserStates> equalsAlternative = alternative
				.sequence(EQ)
				.createNode(EShallowEntityType.METHOD, subtype, firstMatchedTokenText());

		equalsAlternative.sequence(LBRACE)
				.parseUntil(IN_METHOD)
				.sequence(RBRACE)
				.endNode();

		equalsAlternative.parseOnce(IN_METHOD).endNode();
	}

	private void createMapInitializationRule(RecognizerBase<EGenericParserStates> alternative) {
		// A pair is a string key, a colon, and a value skipped with brace and parenthesis nesting
		// up to a comma or closing brace. For {'a': f(1), 'b': {'c': 2}}, the nested map stays
		// inside the second value.
		RecognizerBase<EGenericParserStates> singlePairRecogniser = createRecognizer(s ->s
				.sequence(STRING_LITERAL)
				.sequence(COLON)
				.skipBeforeWithNesting(COMMA.or(RBRACE), List.of(LBRACE, LPAREN), List.of(RBRACE, RPAREN))
				.optional(COMMA));

		// Needs at least one pair and must end with };. Otherwise the other arrow-body
		// alternatives still apply.
		alternative
				.sequence(LBRACE)
				.subRecognizer(singlePairRecogniser)
				.repeatedSubRecognizer(singlePairRecogniser)
				.sequence(RBRACE, SEMICOLON)
				.endNode();
	}

	@Override
	public ITokenMatcher getIdentifierMatcher() {
		return VALID_IDENTIFIERS;
	}

    @Override
    protected ITokenMatcher getSimpleBlockKeywordsWithParentheses() {
        // Block keywords followed by a parenthesised head.
        return anyOfType(WHILE, FOR, LOCK, SWITCH);
    }

    @Override
    public RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
        // A type may follow any number of modifier keywords, including const, late and async,
        // which are accepted here beyond getTypeModifier.
        ITokenMatcher modifierKeywords = getTypeModifier().or(PROTECTED, ASYNC, CONST, EXTERN, OVERRIDE, NEW, LATE);
        ITokenMatcher typeStart = getIdentifierMatcher().or(PRIMITIVE_TYPES);

        // Struktur für einfache Typen
        RecognizerBase<EGenericParserStates> simpleTypeRecognizer = createRecognizer(start -> start
            .sequence(typeStart) // Basis-Typ
            .repeated(DOT, typeStart)
            .skipNested(LT, GT) // Generische Parameter
            .optionalSubRecognizer(createTypeSuffixRecognizer()));

        // Unterstützung für Tupel-Typen
        RecognizerBase<EGenericParserStates> tupleTypeRecognizer = createRecognizer(start -> start
                .sequence(LPAREN)
                .skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
                .optionalSubRecognizer(createTypeSuffixRecognizer()));

        // Hauptstruktur für Typen
        RecognizerBase<EGenericParserStates> typeRecognizer = createRecognizer(start ->
                start.subRecognizer(simpleTypeRecognizer));

        typeRecognizer.subRecognizer(tupleTypeRecognizer);

        return currentState
            .repeated(modifierKeywords)
            .subRecognizer(typeRecognizer);
    }

    /**
     * A suffix is optional generic arguments followed by any number of parts, each an optional ?
     * and an optional [] group.
     */
    private RecognizerBase<EGenericParserStates> createTypeSuffixRecognizer() {
        // Logik für Typ-Suffixe
        RecognizerBase<EGenericParserStates> recognizer = createRecognizer(start -> start
            .optional(QUESTION)
            .skipNested(LBRACK, RBRACK));

        // Suffix sequence: optional generic arguments, then any number of ? or [] parts.
        return createRecognizer(start -> start
            .skipNested(LT, GT)
            .repeatedSubRecognizer(recognizer));
    }

    private RecognizerBase<EGenericParserStates> createTypeRecogniser() {
        // Builds a fresh type recognizer from typePattern on each call.
        return createRecognizer(this::typePattern);
    }

    private RecognizerBase<EGenericParserStates> createMethodNameRecogniser() {
        // markStart makes the name the first matched token, which completeMethod passes to
        // firstMatchedTokenText. For Foo.bar<T>(, the node is named Foo.
        return createRecognizer(start -> start
            .markStart()
            .sequence(getIdentifierMatcher().or(PRIMITIVE_TYPES))
            .repeated(DOT, getIdentifierMatcher())
            .skipNested(LT, GT));
    }

	@Override
	protected ITokenMatcher getSimpleBlockKeywordsWithoutParentheses() {
		// Block keywords that open a block without a parenthesised head.
		return anyOfType(ELSE, FINALLY);
	}

	@Override
	public ITokenMatcher getStatementStartTokens() {
		// Token types that can begin a simple statement, including literals, operators, brackets
		// and rethrow and await.
		return ITokenMatcher.anyOfType(
				NEW, BREAK, CONTINUE, RETURN,
				ASSERT, CONST, GOTO, THROW, THIS,
				CHECKED, SIZEOF, TYPEOF, VALUE, YIELD, LPAREN,
				PLUSPLUS, MINUSMINUS, NOT, PLUS, MINUS, COMP, TRUE, FALSE,
				BOOLEAN_LITERAL, INTEGER_LITERAL, FLOATING_POINT_LITERAL,
				STRING_LITERAL,
				IDENTIFIER, MULT, DEFAULT, SUPER,
				LBRACK, LBRACE, LT, RETHROW, AWAIT
				);
	}

	@Override
	protected RecognizerBase<EGenericParserStates> getBlockRuleStart() {

		// markStart after the optional await keeps await out of names taken from the first matched
		// token, so await for (…) yields for.
		return super.getBlockRuleStart()
					.optional(ETokenType.AWAIT)
					.markStart();
	}

	@Override
	protected void createSubExpressionRules() {
		// Adds switch expressions and => lambdas after the base rules, then a switch block rule in
		// expression state named switch.
		super.createSubExpressionRules();

		createSwitchExpressionRules();

		createLambdaWithArrowRules(DOUBLE_ARROW);
		
		createBasicBlockRule(inState(IN_EXPRESSION), SWITCH, null, true, false, ofString("switch"));
	}

	@Override
	public RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		return new DartSubExpressionRecognizer();
	}

	private void createSwitchExpressionRules() {
		// Holds only when a => occurs inside the braces before the closing brace, skipping nested
		// braces and parentheses. This tells switch (c) { 1 => 'a', _ => 'b' } apart from other
		// switch uses in expressions.
		RecognizerBase<EGenericParserStates> isSwitchExpression = createRecognizer(start -> start
			.skipBeforeWithNesting(DOUBLE_ARROW, List.of(LBRACE, LPAREN), List.of(RBRACE, RPAREN))
			.skipBeforeWithNesting(RBRACE, LBRACE, RBRACE)
		);

		inState(IN_EXPRESSION)
			.sequence(SWITCH)
			.skipAfter(LBRACE)
			.preCondition(isSwitchExpression)
			.createNode(EShallowEntityType.STATEMENT, "switch expression", firstMatchedTokenText())
			.parseUntil(IN_SWITCH_EXPRESSION)
			.sequence(RBRACE)
			.endNode();

		// Applies only when the current token is =>. It parses one expression and an optional
		// comma, without creating a node.
		inState(IN_SWITCH_EXPRESSION)
			.peekAhead(DOUBLE_ARROW)
			.parseOnce(IN_EXPRESSION)
			.optional(COMMA);

		// A pattern up to the arrow becomes a case META node.
		inState(IN_SWITCH_EXPRESSION)
			.skipBefore(DOUBLE_ARROW)
			.createNode(META, "case", ofRange(0, -1))
			.endNode();

		// A bare name => value arm. The value tokens listed and any nested braces are skipped, and
		// then an optional comma.
		inState(IN_SWITCH_EXPRESSION)
			.markStart()
			.sequence(IDENTIFIER)
			.sequence(DOUBLE_ARROW)
			.createNode(META, "case", firstMatchedTokenText())
			.skipWhile(anyOfType(
				STRING_LITERAL,
				IDENTIFIER,
				INTEGER_LITERAL,
				FLOATING_POINT_LITERAL,
				BOOLEAN_LITERAL,
				LPAREN,
				RPAREN,
				LT,
				GT,
				EQ, 
				EQEQ,
				THROW,
				DOUBLE_ARROW,
				SPREAD_OPERATOR
				)
			)
			.skipNested(LBRACE, RBRACE)
			.optional(COMMA)
			.endNode();
	}


	// Identifikation von case/default statements
	@Override
	protected void createCaseRule() {
		// case … : becomes a META node. The end token is searched with parenthesis nesting, so an
		// end token inside parentheses does not end the label.
		inState(IN_METHOD)
				.markStart()
				.sequence(CASE)
				.skipAfterWithNesting(getCaseStatementEndTokens(), LPAREN, RPAREN)
				.createNode(META, firstMatchedTokenText(), ofRange(1, -2))
				.endNode();

		// default: becomes a META node named by its keyword.
		inState(IN_METHOD)
				.sequence(DEFAULT, getCaseStatementEndTokens())
				.createNode(EShallowEntityType.META, firstMatchedTokenText())
				.endNode();
	}
	
}
