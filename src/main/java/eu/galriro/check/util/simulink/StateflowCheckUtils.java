package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.conqat.lib.simulink.model.stateflow.StateflowState;
import org.conqat.lib.simulink.model.stateflow.StateflowTransition;
import org.conqat.lib.simulink.util.StateflowUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/** Utilities for Stateflow-related tasks */
public final class StateflowCheckUtils {

	/**
	 * Token pattern that matches any of "entry", "exit", or "during" (or their short forms)
	 */
	private static final TokenPattern COMBINABLE_ACTIONS_ALTERNATIVE = new TokenPattern()
			.alternative(TokenPattern.text("entry"), TokenPattern.text("en"),
					TokenPattern.text("exit"), TokenPattern.text("ex"),
					TokenPattern.text("during"), TokenPattern.text("du"));

	/**
	 * Token pattern that matches any (comma separated) combination of "entry", "exit", or
	 * "during" that is followed by ':'
	 */
	private static final TokenPattern COMBINABLE_STATE_ACTIONS_PATTERN = new TokenPattern()
			.beginningOfStream()
			.repeated(COMBINABLE_ACTIONS_ALTERNATIVE, ETokenType.COMMA)
			.sequence(COMBINABLE_ACTIONS_ALTERNATIVE, ETokenType.COLON);

	/**
	 * Token strings that indicate a state action that can keep track of a state's inner time.
	 */
	private static final Set<String> PARAMETER_TOKEN_STATE_ACTIONS =
			CollectionUtils.asHashSet("after", "at", "before", "every");

	/**
	 * Parses a Stateflow state's label and splits it to single actions.
	 *
	 * @param state the Stateflow state
	 * @return A list of StateflowStateAction objects. Each object represents one action.
	 */
	public static List<StateflowStateAction> splitStateActionsFromStateLabel(
			StateflowState state) {
		String uniformPath = state.getMachine().getModel().getUniformPath();
		String stateActionLabelPart = StateflowUtils
				.extractStateActionsFromStateflowLabel(state);
		// MATLAB is the default; only charts with C as action language are scanned as C++.
		ELanguage language = ELanguage.MATLAB;
		if (StateflowUtils.hasActionLanguageC(StateflowUtils.getChart(state))) {
			language = ELanguage.CPP;
		}
		List<IToken> tokens = ScannerUtils.getTokens(stateActionLabelPart, language, uniformPath);
		return splitStateActionsFromStateflowStateLabelTokens(tokens);
	}

	/**
	 * Given a list of tokens that represents the state actions from a Stateflow state label,
	 * splits it into individual actions. The single actions are described by a list of
	 * tokens denoting the action's declarative sentence (e.g. {@code during:}) and a list of
	 * tokens denoting the actual action's code
	 *
	 * @param tokens that only contain the state label's action code (in other words the
	 *               actions section) never <code>null</code>
	 * @return list of StateflowStateAction
	 */
	@VisibleForTesting
	static @NonNull List<StateflowStateAction> splitStateActionsFromStateflowStateLabelTokens(
			List<IToken> tokens) {
		List<StateflowStateAction> stateActions = new ArrayList<>();
		// Actions before the first declaration keyword get an empty declaration.
		List<IToken> currentActionDeclaration = Collections.emptyList();
		int currentTokenIndex = 0;

		while (currentTokenIndex < tokens.size()) {
			// Only tokens outside of parentheses can start an action declaration
			int nextActionDeclaration = TokenStreamUtils.findFirstTopLevelWithIndexPredicate(tokens,
							currentTokenIndex, index -> isStateActionStartIndex(index, tokens),
							Collections.singletonList(ETokenType.LPAREN),
							Collections.singletonList(ETokenType.RPAREN));

			// no more split
			if (nextActionDeclaration == -1) {
				// Everything from here to the end belongs to the current declaration, even if that
				// is an empty list.
				List<IToken> currentActions = tokens.subList(currentTokenIndex, tokens.size());
				stateActions.add(new StateflowStateAction(currentActionDeclaration, currentActions));
				return stateActions;
			}

			// A declaration at index 0 would otherwise create an action with no declaration and no
			// code.
			if (nextActionDeclaration > 0) {
				List<IToken> currentActions = tokens.subList(currentTokenIndex,
						nextActionDeclaration);
				stateActions.add(new StateflowStateAction(currentActionDeclaration, currentActions));
			}

			int endOfNextActionDeclaration = TokenStreamUtils.firstTokenMatching(tokens,
					nextActionDeclaration, ETokenType.COLON);

			// cannot find the next declaration -> stop
			if (endOfNextActionDeclaration == -1) {
				return stateActions;
			}

			// set indexes to move forward
			currentTokenIndex = endOfNextActionDeclaration + 1;
			// The declaration covers the keywords up to and including the colon. For example, "en,
			// du :" becomes four tokens.
			currentActionDeclaration = tokens.subList(nextActionDeclaration, currentTokenIndex);
		}

		return stateActions;
	}

	/** Checks if the given index is the start of any state action split */
	private static boolean isStateActionStartIndex(Integer index, List<IToken> tokens) {
		// Need to avoid IOOBE for lookaheads
		if (index < 0 || index > tokens.size() - 2) {
			return false;
		}
		// check for state actions as described by scheme "Any number of entry, exit,
		// and/or during keywords"
		if (COMBINABLE_STATE_ACTIONS_PATTERN.matchAtStartOf(tokens.subList(index, tokens.size())) != null) {
			return true;
		}

		IToken currentToken = tokens.get(index);
		IToken nextToken = tokens.get(index + 1);

		// This matches "bind:" as a declaration.
		if ("bind".equals(currentToken.getText()) && nextToken.getType() == ETokenType.COLON) {
			return true;
		}

		// Needs to catch the grammar "on <event> :", but also "on <other expressions>"
		if (currentToken.getText().equals("on") && (index + 2) < tokens.size()) {
			IToken nextNextToken = tokens.get(index + 2);
			// Catches the grammar for "on <event> :"
			if (nextToken.getType() == ETokenType.IDENTIFIER
					&& nextNextToken.getType() == ETokenType.COLON) {
				return true;
			} else if ((index + 5) < tokens.size()
					&& PARAMETER_TOKEN_STATE_ACTIONS.contains(nextToken.getText())
					&& nextNextToken.getType() == ETokenType.LPAREN) {
				// Catches the grammar for "on after(...)", "on before(...)" or similar
				int closingParenthesisIndex = TokenStreamUtils.findMatchingClosingToken(tokens, index + 3,
								ETokenType.LPAREN, ETokenType.RPAREN);
				return closingParenthesisIndex != -1 // Found closing parenthesis
							  // Rest of label expects :
							  && closingParenthesisIndex + 1 < tokens.size() && tokens.get(closingParenthesisIndex + 1)
							  .getType() == ETokenType.COLON;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Parses a single Stateflow transition label and returns its four constituent parts.
	 */
	public static StateflowTransitionParts splitTransitionLabel(StateflowTransition transition) {
		String label = transition.getLabel();
		// A missing label gives the shared empty parts object instead of scanning.
		if (label == null) {
			return StateflowTransitionParts.EMPTY_STATEFLOW_TRANSITION_PARTS;
		}
		// Escaped newlines are unescaped before scanning so that line structure is real. The
		// unescaped label is also used for rescanning below.
		String unescapedLabel = StringUtils.unescapeChars(label, StringUtils.ESCAPE_NEWLINE);
		String uniformPath = transition.accessChart().getMachine().getModel().getUniformPath();
		ELanguage language = ELanguage.MATLAB;
		if (StateflowUtils.hasActionLanguageC(transition.accessChart())) {
			language = ELanguage.CPP;
		}
		return splitStateflowTransitionTokens(unescapedLabel, uniformPath, language);
	}

	/** Returns whether the given transition does not have a condition. */
	public static boolean isUnconditionalTransition(StateflowTransition transition) {
		// A missing or empty condition counts as unconditional, as does one made only of comments
		// and whitespace.
		return CollectionUtils.allMatch(splitTransitionLabel(transition).condition,
				token -> token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT
						|| token.getType().getTokenClass() == ETokenType.ETokenClass.WHITESPACE);
	}

	/** implementation of {@link #splitTransitionLabel(StateflowTransition)} on tokens */
	@VisibleForTesting
	static StateflowTransitionParts splitStateflowTransitionTokens(String label, String uniformPath,
			ELanguage language) {
		List<IToken> tokens = ScannerUtils.getTokens(label, language, uniformPath);

		// the "condition", "condition action" and "transition action" could all be empty.
		// In that case, the start index is set to the size of the list, so that it produces an
		// empty part. All tokens before the first of these parts form the "eventOrMessage".

		int eventOrMessageEndIndex = TokenStreamUtils
				.endIndexIfNotFound(TokenStreamUtils.firstTokenMatching(tokens,
						ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.LBRACK,
								ETokenType.MATRIX_RIGHT_DIV, ETokenType.DIV)),
						tokens);

		// Start equals size and end equals 0 marks a part as absent, which rescanLabel turns into
		// an empty list.
		int conditionStartIndex = tokens.size();
		int conditionEndIndex = 0;
		int conditionActionStartIndex = tokens.size();
		int conditionActionEndIndex = 0;
		int transitionActionStartIndex = tokens.size();
		int transitionActionEndIndex = 0;

		// the parts could be in any order, so need to parse by while loop
		int currentIndex = eventOrMessageEndIndex;
		while (currentIndex < tokens.size()) {
			ETokenType tokenType = tokens.get(currentIndex).getType();
			switch (tokenType) {
			case LBRACK:
				// The opening bracket is excluded. An unclosed bracket extends the condition to
				// the end.
				conditionStartIndex = ++currentIndex;
				conditionEndIndex = TokenStreamUtils
						.endIndexIfNotFound(TokenStreamUtils.findMatchingClosingToken(tokens,
								conditionStartIndex, ETokenType.LBRACK, ETokenType.RBRACK), tokens);
				// Continues after the closing bracket, so condition and condition action may come
				// in either order.
				currentIndex = conditionEndIndex + 1;
				break;
			case LBRACE:
				conditionActionStartIndex = ++currentIndex;
				conditionActionEndIndex = TokenStreamUtils
						.endIndexIfNotFound(TokenStreamUtils.findMatchingClosingToken(tokens,
								conditionActionStartIndex, ETokenType.LBRACE, ETokenType.RBRACE),
								tokens);
				currentIndex = conditionActionEndIndex + 1;
				break;
			case MATRIX_RIGHT_DIV: // fall through
			case DIV:
				// transition action is always the last part, so we can take everything till
				// the end
				transitionActionStartIndex = currentIndex + 1;
				transitionActionEndIndex = tokens.size();

				// There may be braces surrounding the transition action
				int braceIndex = TokenStreamUtils.firstTokenMatching(tokens, transitionActionStartIndex,
								ETokenType.LBRACE);
				if (braceIndex != -1) {
					transitionActionStartIndex = braceIndex + 1;
					transitionActionEndIndex = TokenStreamUtils
							.endIndexIfNotFound(TokenStreamUtils.findMatchingClosingToken(tokens,
									transitionActionStartIndex, ETokenType.LBRACE, ETokenType.RBRACE),
									tokens);
				}

				currentIndex = tokens.size();
				break;
			default:
				// Skips unrelated tokens up to the next part start, or to the end if there is
				// none.
				currentIndex = TokenStreamUtils.endIndexIfNotFound(
						TokenStreamUtils.firstTokenMatching(tokens, currentIndex,
								ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.LBRACK,
										ETokenType.MATRIX_RIGHT_DIV, ETokenType.DIV)),
						tokens);
			}
		}

		// Each part is rescanned from its own text, so token offsets are relative to that part and
		// not to the whole label.
		return new StateflowTransitionParts(
				rescanLabel(label, uniformPath, language, tokens, 0, eventOrMessageEndIndex),
				rescanLabel(label, uniformPath, language, tokens, conditionStartIndex,
						conditionEndIndex),
				rescanLabel(label, uniformPath, language, tokens, conditionActionStartIndex,
						conditionActionEndIndex),
				rescanLabel(label, uniformPath, language, tokens, transitionActionStartIndex,
						transitionActionEndIndex));
	}

	/**
	 * Given a label's complete text, a list of tokens and a specified start and end index, this
	 * method rescans the label part that belongs to the tokens, unless the start and end index
	 * describe an empty range. The given start and end index follow the same logic as Java
	 * sublists.
	 */
	private static List<IToken> rescanLabel(String label, String uniformPath, ELanguage language,
			List<IToken> tokens, int inclusiveStartIndex, int exclusiveEndIndex) {
		// An empty or inverted range, such as an absent part with start equal to size and end
		// equal to 0, yields an empty list.
		if (inclusiveStartIndex >= exclusiveEndIndex) {
			return Collections.emptyList();
		}
		int labelStartIndex = tokens.get(inclusiveStartIndex).getOffset();
		// End offsets are inclusive, so 1 is added for substring's exclusive end.
		int labelEndIndex = tokens.get(exclusiveEndIndex - 1).getEndOffset() + 1;
		return ScannerUtils.getTokens(label.substring(labelStartIndex, labelEndIndex), language, uniformPath);
	}

	/** Splits the list of tokens that represent code to a list of lines. */
	public static List<List<IToken>> splitLines(List<IToken> actionCode) {
		List<List<IToken>> lines = new ArrayList<>();
		int currentLineNumber = 0;
		List<IToken> currentLine = new ArrayList<>();
		for (IToken token : actionCode) {
			// EOL tokens are dropped; line breaks are detected from line numbers.
			if (token.getType() == ETokenType.EOL) {
				continue;
			}
			// Only increasing line numbers start a new line. Tokens with a lower number are
			// appended to the current line.
			if (token.getLineNumber() > currentLineNumber) {
				// This avoids an empty first line, because currentLineNumber starts at 0.
				if (!currentLine.isEmpty()) {
					lines.add(currentLine);
				}
				currentLine = new ArrayList<>();
				currentLineNumber = token.getLineNumber();
			}
			currentLine.add(token);
		}
		if (!currentLine.isEmpty()) {
			lines.add(currentLine);
		}
		return lines;
	}

	/** Prevent instances of this class. */
	private StateflowCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
