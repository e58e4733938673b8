package eu.galriro.check.framework.shallowparser.languages.matlab;

import static eu.galriro.check.framework.shallowparser.languages.matlab.EMatlabParserStates.IN_BLOCK;
import static eu.galriro.check.framework.shallowparser.languages.matlab.EMatlabParserStates.IN_FUNCTION;
import static eu.galriro.check.framework.shallowparser.languages.matlab.EMatlabParserStates.TOP_LEVEL;
import static eu.galriro.check.framework.shallowparser.languages.matlab.EMatlabParserStates.TOP_LEVEL_WITH_ENDS;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.List;
import java.util.Set;

/**
 * Shallow parser for Matlab files and scripts. Functions are METHOD entities whose children are their body
 * statements and nested functions; the signature line and a closing 'end' are the function's own tokens. A file's
 * functions either all end with 'end' or none does (then a function runs up to the next one): a file counts as
 * end-terminated if its 'end's outside brackets are at least as many as its functions and block keywords. Block
 * statements (if, for, parfor, while, switch, try) own their 'end'; statements end after a line end, ';' or ','
 * outside brackets, so an 'end' inside brackets is an index. Keywords are matched by text.
 */
public class MatlabShallowParser extends ShallowParserBase<EMatlabParserStates> {

	/** Keywords that open a block closed by 'end'. */
	private static final Set<String> BLOCK_KEYWORDS = Set.of("if", "for", "parfor", "while", "switch", "try");

	/** Keywords inside a block that start a new branch. */
	private static final Set<String> BRANCH_KEYWORDS = Set.of("elseif", "else", "case", "otherwise", "catch");

	/** Keywords after which the rest of the line is not a condition but a statement. */
	private static final Set<String> KEYWORDS_WITHOUT_CONDITION = Set.of("else", "otherwise", "try");

	private static final ITokenMatcher FUNCTION = ITokenMatcher.hasText("function");

	private static final ITokenMatcher END = ITokenMatcher.hasText("end");

	private static final ITokenMatcher SEPARATORS = ITokenMatcher
			.anyOfType(ETokenType.EOL, ETokenType.SEMICOLON, ETokenType.COMMA).or(ITokenMatcher.anyOfClass(ETokenClass.COMMENT));

	/**
	 * Depth counts all three bracket kinds alike; the kinds are not paired with each other.
	 */
	private static final List<ETokenType> OPENING = List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);

	private static final List<ETokenType> CLOSING = List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);

	/**
	 * The name of a function: the tokens after '=' (or after 'function') up to '(' or the line end (separators inside
	 * brackets, as in '[a, b] = f(x)', do not end the line).
	 */
	private static final INameResolver FUNCTION_NAME = (state, tokens, start, extract) -> {
		// start is the 'function' token, so the scan begins after it.
		int lineEnd = start + 1;
		int nameStart = start + 1;
		int depth = 0;
		while (lineEnd < tokens.size() && tokens.get(lineEnd).getType() != ETokenType.EOL
				&& (depth > 0 || !SEPARATORS.matches(tokens.get(lineEnd)))) {
			ETokenType type = tokens.get(lineEnd).getType();
			if (OPENING.contains(type)) {
				depth++;
			} else if (CLOSING.contains(type)) {
				depth--;
			} else if (type == ETokenType.EQ) {
				// e.g. 'function [a, b] = f(x)' moves the name start past '=' and gives "f";
				// 'function f(x)' gives "f".
				nameStart = lineEnd + 1;
			}
			lineEnd++;
		}
		StringBuilder name = new StringBuilder();
		// Tokens are joined without spaces, so 'get . Prop' gives "get.Prop".
		for (int i = nameStart; i < lineEnd && tokens.get(i).getType() != ETokenType.LPAREN; i++) {
			name.append(tokens.get(i).getText());
		}
		return name.toString();
	};

	/** Constructor. */
	public MatlabShallowParser() {
		super(EMatlabParserStates.class, TOP_LEVEL);

		// The check consumes no tokens; when it matches, the rest is parsed in
		// TOP_LEVEL_WITH_ENDS, where functions take their own 'end'.
		inState(TOP_LEVEL).subRecognizer(new EndTerminatedFileCheck()).parseUntil(TOP_LEVEL_WITH_ENDS);
		// Without 'end', the body is IN_BLOCK, where no rule accepts 'function', so the next
		// function ends this body and becomes a sibling.
		functionHead(inState(TOP_LEVEL)).parseUntil(IN_BLOCK).endNode();
		// In end-terminated files, IN_FUNCTION accepts functions, so they nest, and the closing
		// 'end' belongs to the function node.
		functionHead(inState(TOP_LEVEL_WITH_ENDS, IN_FUNCTION)).parseUntil(IN_FUNCTION).sequence(END).endNode();

		EMatlabParserStates[] statementStates = { TOP_LEVEL, TOP_LEVEL_WITH_ENDS, IN_FUNCTION, IN_BLOCK };
		// Separators and comments between statements are consumed without creating a node.
		inState(statementStates).sequence(SEPARATORS);

		// A branch body runs up to the next branch keyword or 'end', since the statement rule
		// refuses both.
		RecognizerBase<EMatlabParserStates> branch = createRecognizer(start -> start.sequence(textIn(BRANCH_KEYWORDS))
				.subRecognizer(new LineRest(false)).parseUntil(IN_BLOCK));
		// A block statement takes its condition, its body, any branches and then its own 'end'.
		inState(statementStates).sequence(textIn(BLOCK_KEYWORDS))
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText())
				.subRecognizer(new LineRest(false)).parseUntil(IN_BLOCK).repeatedSubRecognizer(branch).sequence(END)
				.endNode();

		// 'function', 'end' and branch keywords are excluded, so they end the enclosing body
		// instead of becoming statements.
		inState(statementStates).notFollowedBySequence(FUNCTION.or(END, textIn(BRANCH_KEYWORDS)))
				.createNode(EShallowEntityType.STATEMENT, "statement", INameResolver.firstMatchedTokenText())
				.subRecognizer(new LineRest(true)).endNode();
	}

	/** Appends 'function', the METHOD node and the rest of the signature line. */
	private static RecognizerBase<EMatlabParserStates> functionHead(RecognizerBase<EMatlabParserStates> start) {
		return start.sequence(FUNCTION).createNode(EShallowEntityType.METHOD, "function", FUNCTION_NAME)
				.subRecognizer(new LineRest(true));
	}

	/**
	 * Matches the exact token text, so the match is case sensitive.
	 */
	private static ITokenMatcher textIn(Set<String> texts) {
		return token -> texts.contains(token.getText());
	}

	/**
	 * Consumes the rest of a statement (with its terminator) or of a block condition (without it): up to a line end,
	 * ';' or ',' outside brackets, or an unmatched closing bracket, or the token end. After a keyword without condition
	 * (else, otherwise, try), a condition is empty.
	 */
	private static final class LineRest extends RecognizerBase<EMatlabParserStates> {

		private final boolean statement;

		private LineRest(boolean statement) {
			this.statement = statement;
		}

		@Override
		protected int matchesLocally(ParserState<EMatlabParserStates> parserState, List<IToken> tokens,
				int position) {
			// position - 1 is the keyword just matched; after else, otherwise or try the body may
			// start on the same line, so the condition is empty.
			if (!statement && KEYWORDS_WITHOUT_CONDITION.contains(tokens.get(position - 1).getText())) {
				return position;
			}
			int depth = 0;
			for (int i = position; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (OPENING.contains(type)) {
					depth++;
				} else if (CLOSING.contains(type) && --depth < 0) {
					// An unmatched closing bracket belongs to the enclosing construct and is not
					// consumed.
					return i;
				} else if (depth == 0
						&& (type == ETokenType.EOL || type == ETokenType.SEMICOLON || type == ETokenType.COMMA)) {
					// A statement takes its terminator; a condition leaves it to be consumed as a
					// separator of the body.
					return statement ? i + 1 : i;
				}
			}
			// With no terminator before the token end, all remaining tokens belong to the
			// statement.
			return tokens.size();
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return statement ? "Matlab statement" : "Matlab condition";
		}
	}

	/**
	 * Matches (empty) if, from the position on, the 'end's outside brackets are at least as many as the functions and
	 * block keywords, and there is a function.
	 */
	private static final class EndTerminatedFileCheck extends RecognizerBase<EMatlabParserStates> {

		@Override
		protected int matchesLocally(ParserState<EMatlabParserStates> parserState, List<IToken> tokens,
				int position) {
			// Depth keeps an 'end' used as an index, e.g. in x(end), from being counted.
			int depth = 0;
			int functions = 0;
			int openers = 0;
			int ends = 0;
			for (IToken token : tokens.subList(position, tokens.size())) {
				if (OPENING.contains(token.getType())) {
					depth++;
				} else if (CLOSING.contains(token.getType())) {
					// depth <= 0 rather than == 0, so a surplus closing bracket does not hide the
					// keywords after it.
					depth--;
				} else if (depth <= 0 && FUNCTION.matches(token)) {
					functions++;
				} else if (depth <= 0 && BLOCK_KEYWORDS.contains(token.getText())) {
					openers++;
				} else if (depth <= 0 && END.matches(token)) {
					ends++;
				}
			}
			// e.g. two functions, one if and three 'end's match; a script without any function
			// never matches and stays TOP_LEVEL.
			if (functions > 0 && ends >= functions + openers) {
				return position;
			}
			return NO_MATCH;
		}

		@Override
		protected String getRecognizerStringRepresentation() {
			return "end-terminated file";
		}
	}
}
