/*
 * Checks the rule language of the shallow-parser framework. Each test hands a small test parser
 * its rules as a consumer that runs inside the parser's constructor. The parser then reads a short
 * Java token stream from the OUTER state, and the test compares the recognized entities with a
 * one-line description. The description gives each entity's subtype, name and half-open token
 * index range, with children in braces, so every expected string can be traced token by token
 * against the input.
 */
package eu.galriro.check.framework.shallowparser.framework;

import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.ELSE;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tests the rule language of {@link RecognizerBase} with small rule sets on Java tokens. */
class RecognizerBaseTest {

	/**
	 * Parsing starts in OUTER. INNER is reached only where a rule calls parseUntil or parseOnce
	 * with it, so INNER rules match nested content alone.
	 */
	private enum ETestState {
		OUTER, INNER
	}

	/** A parser whose rules the test gives. */
	private static final class TestParser extends ShallowParserBase<ETestState> {
		/**
		 * Rules are registered after the superclass constructor has set up the state type and the
		 * OUTER start state.
		 */
		private TestParser(Consumer<TestParser> rules) {
			super(ETestState.class, ETestState.OUTER);
			rules.accept(this);
		}
	}

	/** Parses the Java code and describes the result as "subtype:name[start,end){children}". */
	private static String parse(String code, Consumer<TestParser> rules) {
		return describe(new TestParser(rules).parseTopLevel(tokens(code)));
	}

	private static List<IToken> tokens(String code) {
		return ScannerUtils.getTokens(code, ELanguage.JAVA, "test");
	}

	/**
	 * End indices are exclusive: f ( a b ) ; has tokens 0 to 5 and prints as [0,6). Siblings are
	 * joined by one space, and children are described recursively.
	 */
	private static String describe(List<ShallowEntity> entities) {
		return entities.stream().map(entity -> entity.getSubtype() + ":" + entity.getName() + "["
				+ entity.getStartTokenIndex() + "," + entity.getEndTokenIndex() + ")"
				+ (entity.hasChildren() ? "{" + describe(entity.getChildren()) + "}" : ""))
				.collect(Collectors.joining(" "));
	}

	/** Rule for INNER: an identifier becomes an "arg" META entity. */
	private static void argRule(TestParser parser) {
		parser.inState(ETestState.INNER).sequence(IDENTIFIER).createNode(META, "arg",
				INameResolver.firstMatchedTokenText()).endNode();
	}

	@Test
	void alternativesBacktrackAndUndoTheirChildren() {
		Consumer<TestParser> rules = parser -> {
			argRule(parser);
			// Both call alternatives share this prefix. Each later sequence started on the
			// returned recognizer is a separate branch after createNode.
			RecognizerBase<ETestState> call = parser.inState(ETestState.OUTER).sequence(IDENTIFIER)
					.createNode(STATEMENT, "call", INameResolver.firstMatchedTokenText());
			call.sequence(LPAREN).parseUntil(ETestState.INNER).sequence(RPAREN, SEMICOLON).endNode();
			call.sequence(LPAREN).skipAfter(RPAREN).sequence(DOT).endNode();
			// repeated gives back repetitions when the rest does not match
			parser.inState(ETestState.OUTER).repeated(IDENTIFIER).sequence(IDENTIFIER, COMMA)
					.createNode(STATEMENT, "list", INameResolver.previousTokenText()).endNode();
		};
		// For f ( a b ) ; the first branch hands a and b to the INNER rule and stops before ')'.
		// It then matches ')' and ';'.
		assertEquals("call:f[0,6){arg:a[2,3) arg:b[3,4)}", parse("f(a b);", rules));
		// the first alternative parsed a and b before failing at '.': its children are gone
		assertEquals("call:f[0,6)", parse("f(a b).", rules));
		// Repeated first takes all of x y z, leaving ',' where an identifier is needed. One
		// repetition is given back, so z and ',' end the rule. The name ',' is the text of the
		// last matched token when createNode runs.
		assertEquals("list:,[0,4)", parse("x y z,", rules));
	}

	@Test
	void preConditionConsumesNothingAndUndoesItsParse() {
		String result = parse("a;", parser -> {
			argRule(parser);
			// The pre-condition's parseOnce would make a into an arg child. Yet the expected
			// s:a[0,2) has no children and starts at a, so the check keeps neither its entities
			// nor its position.
			parser.inState(ETestState.OUTER).preCondition(parser.createRecognizer(start -> start.parseOnce(
					ETestState.INNER))).sequence(IDENTIFIER, SEMICOLON).createNode(STATEMENT, "s",
							INameResolver.firstMatchedTokenText()).endNode();
		});
		assertEquals("s:a[0,2)", result);
	}

	@Test
	void skipsFailAtUnmatchedClosers() {
		Consumer<TestParser> rules = parser -> {
			// For { f ( a , b ) , c } the comma inside the parentheses is skipped as nested, and
			// the comma at index 7 ends the skip, giving [0,8). ofRange(1,-2) joins the matched
			// tokens from the second through the second-to-last, f ( a , b ), without spaces.
			parser.inState(ETestState.OUTER).sequence(LBRACE).skipAfterWithNesting(COMMA, List.of(LPAREN, LBRACE),
					List.of(RPAREN, RBRACE)).createNode(STATEMENT, "first", INameResolver.ofRange(1, -2)).endNode();
			// the end token is checked before the closers
			parser.inState(ETestState.OUTER).sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN)
					.createNode(STATEMENT, "group").endNode();
			parser.inState(ETestState.OUTER).skipAfter(SEMICOLON).createNode(STATEMENT, "plain").endNode();
		};
		assertEquals("first:f(a,b)[0,8)", parse("{ f(a, b), c }", rules));
		// no comma before the block's '}', and skipAfter stops at the '}' as well: nothing matches the '{'
		assertEquals("group:null[3,9)", parse("{ f } (a (b))", rules));
		assertEquals("plain:null[0,3)", parse("a b ; }", rules));
	}

	@Test
	void continuationParsesTheNextEntityInTheSameStep() {
		Consumer<TestParser> rules = parser -> {
			// parseOnce parses a single INNER entity before '}' is required, so the else becomes a
			// child of the block through the if's continuation.
			parser.inState(ETestState.OUTER).sequence(LBRACE).createNode(STATEMENT, "block")
					.parseOnce(ETestState.INNER).sequence(RBRACE).endNode();
			// The if ends through endWithPossibleContinuation rather than endNode, with ELSE as
			// the token that lets a following entity be parsed in the same step.
			parser.endWithPossibleContinuation(parser.inState(ETestState.INNER).sequence(IF)
					.createNode(STATEMENT, "if").sequence(IDENTIFIER, SEMICOLON), ELSE);
			parser.inState(ETestState.INNER).sequence(ELSE).createNode(STATEMENT, "else")
					.sequence(IDENTIFIER, SEMICOLON).endNode();
		};
		assertEquals("block:null[0,8){if:null[1,4) else:null[4,7)}", parse("{ if a; else b; }", rules));
		assertEquals("block:null[0,5){if:null[1,4)}", parse("{ if a; }", rules));
	}

	@Test
	void namesResolveFromTheMarkAtCreateNodeTime() {
		// Token indices are x=0 a=1 .=2 b=3 .=4 c=5 ;=6 y=7 q=8 ;=9 z=10 ;=11. The mark sits
		// before a, so the second token from it, '.', is the subtype, and ofRange(0,-1) joins a .
		// b . c into the name. The entity still spans [0,7) from x. For z ; the first rule fails
		// after the mark, and the second rule's range starts at 5 in a two-token match.
		String result = parse("x a.b.c; y q; z;", parser -> {
			// the mark set in a sub-recognizer is the name base; the node still starts at the rule start
			parser.inState(ETestState.OUTER).sequence(IDENTIFIER)
					.subRecognizer(parser.createRecognizer(start -> start.markStart()))
					.repeated(IDENTIFIER, DOT).sequence(IDENTIFIER)
					.createNode(STATEMENT, INameResolver.secondMatchedTokenText(), INameResolver.ofRange(0, -1))
					.sequence(SEMICOLON).endNode();
			// an empty range gives an empty name
			parser.inState(ETestState.OUTER).sequence(IDENTIFIER, SEMICOLON)
					.createNode(STATEMENT, INameResolver.ofString("empty"), INameResolver.ofRange(5, -1)).endNode();
		});
		// the subtype of "y q;" is the ';' after the mark, not yet consumed when the node is created
		assertEquals(".:a.b.c[0,7) ;:q[7,10) empty:[10,12)", result);
	}

	@Test
	void ruleWithoutProgressDoesNotMatch() throws ShallowParserException {
		Consumer<TestParser> rules = parser -> {
			// This rule matches before an identifier without consuming it. Though it comes first,
			// no empty entity appears in the results, so a match covering no token is not kept.
			parser.inState(ETestState.OUTER).sequenceBefore(IDENTIFIER).createNode(STATEMENT, "empty").endNode();
			// without the guard against empty iterations this would not end
			parser.inState(ETestState.OUTER).sequence(IDENTIFIER)
					.repeatedSubRecognizer(parser.createRecognizer(start -> start.optional(COMMA)))
					.createNode(STATEMENT, "ids").endNode();
		};
		// In a , , b the optional comma repeats twice and then matches nothing before b, which
		// ends the repetition. b then forms its own ids entity.
		assertEquals("ids:null[0,3) ids:null[3,4)", parse("a , , b", rules));
		// A lone ';' matches no rule: parseTopLevel gives no entity, while parseTopLevelWithErrors
		// throws.
		assertEquals("", parse(";", rules));
		assertThrows(ShallowParserException.class, () -> new TestParser(rules).parseTopLevelWithErrors(tokens(";")));
	}

	@Test
	void skipNestedParsesWithItsSubRecognizer() {
		String result = parse("f(a, (b)) g;", parser -> {
			argRule(parser);
			// For f ( a , ( b ) ) g ; the sub-recognizer runs inside the parentheses, inner pair
			// included, giving arg children a and b. After g neither '(' nor '{' follows, yet both
			// skipNested steps match, so that call covers g alone.
			parser.inState(ETestState.OUTER).sequence(IDENTIFIER).createNode(STATEMENT, "call")
					.skipNested(LPAREN, RPAREN,
							parser.createRecognizer(start -> start.sequenceBefore(IDENTIFIER).parseOnce(
									ETestState.INNER)))
					.skipNested(LBRACE, RBRACE).endNode();
		});
		assertEquals("call:null[0,8){arg:a[2,3) arg:b[5,6)} call:null[8,9)", result);
	}

	@Test
	void createRecognizerBuildsAlternativesAndAnEmptyOneNeverMatches() {
		String result = parse("a; b, c.", parser -> {
			// Each sequence started from the same start recognizer is a separate alternative, so
			// the terminator accepts either ';' or ','.
			RecognizerBase<ETestState> terminator = RecognizerUtils.createRecognizer(start -> {
				start.sequence(SEMICOLON);
				start.sequence(COMMA);
			});
			parser.inState(ETestState.OUTER).sequence(IDENTIFIER).subRecognizer(terminator)
					.createNode(STATEMENT, "terminated").endNode();
			// A recognizer whose consumer adds nothing matches no input. As an optional step it is
			// passed over, so c and '.' still form the dot entity [4,6).
			parser.inState(ETestState.OUTER).sequence(IDENTIFIER).optionalSubRecognizer(
					RecognizerUtils.createRecognizer(start -> { })).sequence(DOT).createNode(STATEMENT, "dot")
					.endNode();
		});
		assertEquals("terminated:null[0,2) terminated:null[2,4) dot:null[4,6)", result);
	}
}
