package eu.galriro.check.framework.shallowparser.languages.base;

import static eu.galriro.check.framework.scanner.ETokenType.CATCH;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DO;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.EOF;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.FINALLY;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.TRY;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofIndex;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_EXPRESSION;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_MODULE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_TYPE;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Base class of shallow parsers for languages with C-like syntax: braces for blocks, statements ending with ';'. The
 * constructor registers the rules by calling the hooks in this order: meta, types, class elements, blocks, case
 * labels, simple statements, sub-expressions. Subclasses refine the rules by overriding the hooks and matchers.
 */
public abstract class CStyleShallowParserBase extends ShallowParserBase<EGenericParserStates> {

	/** Constructor. */
	protected CStyleShallowParserBase() {
		// Rules are tried in registration order, so this call order sets their precedence.
		// Overridden hooks run before any subclass field initializers, so they must not read
		// subclass fields.
		super(EGenericParserStates.class, TOP_LEVEL);
		createMetaRules();
		createTypeRules();
		createClassElementsRules();
		createBasicBlockRules();
		createCaseRule();
		createSimpleStatementRule();
		createSubExpressionRules();
	}

	/** Creates the rules for meta entities; here empty statements outside of methods. */
	protected void createMetaRules() {
		// IN_METHOD is not listed, so this rule never yields an empty statement inside a method.
		inState(TOP_LEVEL, IN_MODULE, IN_TYPE).sequence(SEMICOLON)
				.createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
	}

	/** Creates the rule for types: modifiers, a type keyword (the subtype), the name and a body or ';'. */
	protected void createTypeRules() {
		RecognizerBase<EGenericParserStates> typeHead = inState(TOP_LEVEL, IN_MODULE, IN_TYPE)
				.repeated(getTypeModifier().or(getTypeKeywordsMatcher())).sequence(getTypeKeywordsMatcher())
				.markStart().createNode(EShallowEntityType.TYPE, ofIndex(-1), firstMatchedTokenText())
				.optional(getIdentifierMatcher()).skipBefore(ITokenMatcher.anyOfType(LBRACE, SEMICOLON));
		// Both branches grow from one head: a braced body parsed in IN_TYPE, or a bare ';'.
		typeHead.sequence(LBRACE).parseUntil(IN_TYPE).sequence(RBRACE).endNode();
		typeHead.sequence(SEMICOLON).endNode();
	}

	/** Creates the rules for the members of types (methods, attributes, constructors). */
	protected abstract void createClassElementsRules();

	/**
	 * Creates the rules for block statements: if / else if / else as sibling entities, the blocks with and without
	 * parentheses, try/catch, do-while and plain blocks.
	 */
	protected void createBasicBlockRules() {
		// Registered before the if and keyword-only rules, so "else if" becomes one statement
		// rather than an else wrapping an if. ELSE as continuation keeps a following else in the
		// same step.
		completeBlock(getBlockRuleStart().sequence(ELSE, IF).createNode(EShallowEntityType.STATEMENT, "else if")
				.skipNested(LPAREN, RPAREN), ITokenMatcher.anyOfType(ELSE), true);
		createBasicBlockRule(getBlockRuleStart(), IF, ELSE, true, true, firstMatchedTokenText());
		createBasicBlockRule(getBlockRuleStart(), getSimpleBlockKeywordsWithParentheses(), null, true, true,
				firstMatchedTokenText());
		// No single-statement form here, so try and catch bodies must be braced.
		createBasicBlockRule(getBlockRuleStart(), ITokenMatcher.anyOfType(TRY, CATCH),
				ITokenMatcher.anyOfType(CATCH, FINALLY), true, false, firstMatchedTokenText());
		createBasicBlockRule(getBlockRuleStart(), getSimpleBlockKeywordsWithoutParentheses(), null, false, true,
				firstMatchedTokenText());
		// The body is followed by "} while (...)" and an optional ';', all inside the one "do"
		// entity.
		getBlockRuleStart().sequence(DO).createNode(EShallowEntityType.STATEMENT, "do").sequence(LBRACE)
				.parseUntil(IN_METHOD).sequence(RBRACE, WHILE).skipNested(LPAREN, RPAREN).optional(SEMICOLON)
				.endNode();
		// Registered last, so a '{' opening a keyword's body is taken by that rule and not as a
		// separate block.
		getBlockRuleStart().sequence(LBRACE).createNode(EShallowEntityType.STATEMENT, "block").parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();
	}

	/** Returns a new rule start for block statements. */
	protected RecognizerBase<EGenericParserStates> getBlockRuleStart() {
		return inState(IN_METHOD);
	}

	/**
	 * Creates a rule for a block statement: a keyword, then (if allowed) a parenthesized part, then a braced body (after
	 * the optional tokens before block braces) or, if allowed, a single statement.
	 *
	 * @param continuation tokens that may follow as part of the same parse step (e.g. else), or null
	 * @param subtype the subtype of the statement entity
	 */
	protected void createBasicBlockRule(RecognizerBase<EGenericParserStates> start, ITokenMatcher keywords,
			@Nullable ITokenMatcher continuation, boolean withParentheses, boolean allowSingleStatement,
			INameResolver subtype) {
		RecognizerBase<EGenericParserStates> rule = start.sequence(keywords)
				.createNode(EShallowEntityType.STATEMENT, subtype);
		if (withParentheses) {
			rule = rule.skipNested(LPAREN, RPAREN);
		}
		completeBlock(rule, continuation, allowSingleStatement);
	}

	private void completeBlock(RecognizerBase<EGenericParserStates> rule, @Nullable ITokenMatcher continuation,
			boolean allowSingleStatement) {
		// The braced form is registered before the single-statement form. A '{' after the keyword
		// is therefore read as the body, not as a nested block statement.
		endWithPossibleContinuation(rule.skipWhile(getOptionalTokensBeforeBlockBraces()).sequence(LBRACE)
				.parseUntil(IN_METHOD).sequence(RBRACE), continuation);
		if (allowSingleStatement) {
			endWithPossibleContinuation(rule.parseOnce(IN_METHOD), continuation);
		}
	}

	/** Creates the rules for case and default labels (flat META entities inside the switch body). */
	protected abstract void createCaseRule();

	/** Returns the tokens ending a case label. */
	protected ITokenMatcher getCaseStatementEndTokens() {
		return ITokenMatcher.anyOfType(COLON);
	}

	/**
	 * Creates the rules for variables (local variables in methods, attributes elsewhere) and for simple statements,
	 * which run up to their ';'. Lambdas and other sub-expressions in them become children.
	 */
	protected void createSimpleStatementRule() {
		// Registered before the simple statement rule, so declarations such as "int x = 1;", "int
		// x;" or "int x, y;" are not taken as simple statements. The look-ahead requires '=', ';'
		// or ',' right after the name.
		completeStatement(typePattern(inState(IN_METHOD)).markStart().sequence(getIdentifierMatcher())
				.peekAheadAnyOf(EQ, SEMICOLON, COMMA)
				.createNode(EShallowEntityType.STATEMENT, "local variable", firstMatchedTokenText()));
		// The same shape at top level and in types becomes an ATTRIBUTE, while in methods it
		// becomes a local variable.
		completeStatement(typePattern(inState(TOP_LEVEL, IN_TYPE)).markStart().sequence(getIdentifierMatcher())
				.peekAheadAnyOf(EQ, SEMICOLON, COMMA)
				.createNode(EShallowEntityType.ATTRIBUTE, "attribute", firstMatchedTokenText()));
		completeStatement(inState(TOP_LEVEL, IN_METHOD).sequenceBefore(getStatementStartTokens())
				.createNode(EShallowEntityType.STATEMENT, "simple statement", firstMatchedTokenText()));
	}

	private void completeStatement(RecognizerBase<EGenericParserStates> rule) {
		// The statement form of the rest: the entity ends after its ';', and without one before
		// EOF the rule fails.
		rule.subRecognizer(new StatementRest(getSubExpressionRecognizer(), true)).endNode();
	}

	/** Creates the rules for sub-expressions; here closures with a block body, {@code (a, b) { ... }}. */
	protected void createSubExpressionRules() {
		// The closure head is matched only in IN_EXPRESSION. It takes the parenthesized
		// parameters, then an optional name and an optional '*'.
		closureHead().sequence(LBRACE).createNode(EShallowEntityType.METHOD, "lambda").parseUntil(IN_METHOD)
				.sequence(RBRACE).endNode();
	}

	/**
	 * Creates the rules for lambdas with the given arrow: {@code (a, b) => expression}, and an expression that starts
	 * at the arrow (e.g. the value of a switch expression arm).
	 */
	protected void createLambdaWithArrowRules(ETokenType arrow) {
		closureHead().sequence(arrow).createNode(EShallowEntityType.METHOD, "lambda")
				.subRecognizer(new StatementRest(getSubExpressionRecognizer(), false)).endNode();
		inState(IN_EXPRESSION).sequence(arrow).createNode(EShallowEntityType.STATEMENT, "expression")
				.subRecognizer(new StatementRest(getSubExpressionRecognizer(), false)).endNode();
	}

	private RecognizerBase<EGenericParserStates> closureHead() {
		return inState(IN_EXPRESSION).sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
				.optional(getIdentifierMatcher()).optional(MULT);
	}

	/** Returns the keywords that start a type, e.g. class. */
	protected abstract ITokenMatcher getTypeKeywordsMatcher();

	/** Returns the modifiers allowed before a type keyword. */
	protected abstract ITokenMatcher getTypeModifier();

	/** Returns the tokens allowed as names. */
	protected abstract ITokenMatcher getIdentifierMatcher();

	/** Returns the tokens that may stand between a block keyword (and its parentheses) and the block's '{'. */
	protected abstract ITokenMatcher getOptionalTokensBeforeBlockBraces();

	/** Returns the block keywords followed by parentheses, e.g. while. */
	protected abstract ITokenMatcher getSimpleBlockKeywordsWithParentheses();

	/** Returns the block keywords without parentheses, e.g. else. */
	protected abstract ITokenMatcher getSimpleBlockKeywordsWithoutParentheses();

	/** Returns the tokens that can start a simple statement. */
	protected abstract ITokenMatcher getStatementStartTokens();

	/** Appends a type (with its modifiers) to the recognizer and returns the result. */
	protected abstract RecognizerBase<EGenericParserStates> typePattern(
			RecognizerBase<EGenericParserStates> currentState);

	/** Returns the recognizer for sub-expressions that become children of statements. */
	protected abstract RecognizerBase<EGenericParserStates> getSubExpressionRecognizer();

	/**
	 * Consumes the rest of a statement (through its ';') or of an expression (up to a ',' or ';' or an unmatched
	 * closing bracket), trying the sub-expression recognizer at each position.
	 */
	private static final class StatementRest extends RecognizerBase<EGenericParserStates> {

		/**
		 * Depth counts all three kinds together, without matching kinds, so "(]" balances.
		 */
		private static final List<ETokenType> OPENING = List.of(LPAREN, LBRACK, LBRACE);

		private static final List<ETokenType> CLOSING = List.of(RPAREN, RBRACK, RBRACE);

		private final RecognizerBase<EGenericParserStates> subExpressionRecognizer;

		/** Whether this is a statement (ends after ';') rather than an expression. */
		private final boolean statement;

		private StatementRest(RecognizerBase<EGenericParserStates> subExpressionRecognizer, boolean statement) {
			this.subExpressionRecognizer = subExpressionRecognizer;
			this.statement = statement;
		}

		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int position) {
			int depth = 0;
			int i = position;
			while (i < tokens.size() && tokens.get(i).getType() != EOF) {
				// Sub-expressions are tried first at each position. Brackets inside a child, such
				// as a lambda body, are consumed by it and never counted. Only an end beyond i
				// counts as progress.
				int end = runRecognizer(subExpressionRecognizer, parserState, i);
				if (end > i) {
					i = end;
					continue;
				}
				ETokenType type = tokens.get(i).getType();
				// At depth 0 only, a statement ends at ';' and an expression at ';' or ','. In
				// "f(a, b);" the comma sits at depth 1 and is ignored.
				if (depth == 0 && (type == SEMICOLON || type == COMMA && !statement)) {
					// A statement includes its ';'. An expression excludes the terminator.
					return statement ? i + 1 : i;
				}
				if (OPENING.contains(type)) {
					depth++;
				} else if (CLOSING.contains(type) && --depth < 0) {
					return statement ? NO_MATCH : i;
				}
				i++;
			}
			// Reaching EOF or the end without a terminator fails a statement, but ends an
			// expression there.
			return statement ? NO_MATCH : i;
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return statement ? "statement rest" : "expression rest";
		}
	}
}
