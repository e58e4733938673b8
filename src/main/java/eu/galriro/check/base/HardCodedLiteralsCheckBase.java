package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Base class for checks that check for hard-coded literals which are provided as functional arguments without an identifier.
 */
public abstract class HardCodedLiteralsCheckBase extends CheckImplementationBase {

	/** Set of tokens representing boolean operators for later lookup */
	private static final EnumSet<ETokenType> BOOLEAN_OPERATORS = EnumSet.of(ETokenType.AND, ETokenType.OR,
			ETokenType.NOT, ETokenType.EQUIV);
	
	/**
	 * Keywords that open a declaration. A VALUE literal in such a statement is attributed to the
	 * name that follows the keyword.
	 */
	private static final EnumSet<ETokenType> DATA_VALUE_DEFINITIONS = EnumSet.of(ETokenType.CLASS_DATA, ETokenType.CONSTANTS, ETokenType.DATA, ETokenType.STATICS, ETokenType.TYPES);

	/**
	 * Null means every literal passes the regex filter.
	 */
	private Pattern literalPattern;

	/**
	 * Reassigned for each entity. All lookups find the literal by indexOf in this list, so the
	 * literal must come from the current entity.
	 */
	protected List<IToken> preprocessedTokens;

	@Override
	public void execute() throws CheckException {

		// Compiled once per execute, before any entity is visited, so a subclass regex is read
		// only once per run.
		buildLiteralPattern();

		for (ShallowEntity entity : context
				.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED)) {
			preprocessedTokens = entity.includedTokens();

			List<IToken> characterLiterals = preprocessedTokens.stream()
					.filter(token -> CheckUtils.STRING_LITERALS.contains(token.getType())).toList();

			for (IToken literal : characterLiterals) {
				checkCharacterLiteral(literal);
			}
		}
	}

	/**
	 * Builds the literal pattern from {@link #getLiteralRegex()}. The pattern
	 * remains null if no regex is set, in which case every literal matches.
	 */
	private void buildLiteralPattern() {
		String regex = getLiteralRegex();

		if (StringUtils.isEmpty(regex)) {
			literalPattern = null;
			return;
		}

		literalPattern = Pattern.compile(regex);
	}

	/** May create a finding for the given literal */
	private void checkCharacterLiteral(IToken literal) throws CheckException {
		if (!isMatchingLiteral(literal)) {
			return;
		}
		// When this is true, the identifier lookup is skipped and every regex match produces a
		// finding.
		if (findAllMatchingLiteral()) {
			createFindingForLiteral(literal);
			return;
		}

		Optional<IToken> identifier = lookupIdentifier(literal);
		if (identifier.isPresent() && isMatchingIdentifier(identifier.get())) {
			createFindingForLiteral(literal);
		}
	}

	private Optional<IToken> lookupIdentifier(IToken literal) throws CheckException {

		// Order matters: the language-specific pattern wins, then the operand on the left, then
		// the operand on the right. The first hit is passed to isMatchingIdentifier.
		Optional<IToken> identifier = languageSpecificLookup(literal);
		if (identifier.isEmpty()) {
			identifier = lookupIdentifierIfInOperation(literal, true);
		}
		if (identifier.isEmpty()) {
			identifier = lookupIdentifierIfInOperation(literal, false);
		}
		return identifier;
	}

	private Optional<IToken> languageSpecificLookup(IToken literal) throws CheckException {
		switch (literal.getLanguage()) {
		case ABAP:
			// With no CASE or SWITCH match, ABAP continues into the declaration lookup it shares
			// with VB.
			Optional<IToken> identifier = lookupIdentifierIfInConditionalBlock(literal);
			if (identifier.isPresent()) {
				return identifier;
			}
		case VB:
			return lookupIdentifierIfInDefinition(literal);
		case CS:
			identifier = lookupIdentifierIfInProperty(literal);
			if (identifier.isPresent()) {
				return identifier;
			}
			// fall through to check for new statements as well
		case JAVA:
		case CPP:
		case CPP_MS_CLI:
		case GOSU:
		case JAVASCRIPT:
			return lookupIdentifierIfInNewStatement(literal);
		case GO:
			return lookupIdentifierInGoDeclaration(literal);
		case C:
		case ESQL:
		case KOTLIN:
		case GROOVY:
		case XTEND:
		case SWIFT:
		case PHP:
		case PYTHON:
		case RUST:
			// no additional checks specific to this language
			return Optional.empty();
		default:
			// A new language reaching this check needs its own case here, or execution fails.
			throw new CheckException("Language " + literal.getLanguage() + " of " + literal + " not supported.");
		}
	}

	private Optional<IToken> lookupIdentifierInGoDeclaration(IToken literal) {
		int indexOfLiteral = preprocessedTokens.indexOf(literal);
		// Matches `name string = "lit"`: in `x string = "a"` the literal is at 3, so x at 0 is
		// returned. A literal that is not found gives -1 - 3, which yields empty.
		int identifierIndex = indexOfLiteral - 3;
		
		if(identifierIndex >= 0) {
			if(TokenStreamUtils.startsWith(
					preprocessedTokens.subList(identifierIndex, indexOfLiteral + 1),
					ETokenType.IDENTIFIER, ETokenType.STRING, ETokenType.EQ, ETokenType.STRING_LITERAL)) {
				return Optional.of(preprocessedTokens.get(identifierIndex));
			}
		}
		return Optional.empty();
	}

	protected void createFindingForLiteral(IToken literal) throws CheckException {
		// Single quotes in the literal text are shown as backticks in the message.
		buildFinding(getFindingsMessageText() + " " + literal.getText().replace("'", "`"), buildLocation().forToken(literal))
				.createAndStore();
	}

	private boolean isMatchingLiteral(IToken literal) {
		if (literalPattern == null) {
			return true;
		}
		// matches() requires the whole unquoted text to match, not just a substring.
		return literalPattern.matcher(CheckUtils.getUnquotedTextForCharacterLiteral(literal)).matches();
	}

	/** Always flag all literals that match the regex if this returns true */
	protected boolean findAllMatchingLiteral() {
		return false;
	}

	/**
	 * Returns the regex the unquoted literal text must match to be checked. An
	 * empty regex matches every literal.
	 */
	protected abstract String getLiteralRegex();

	/** Returns the first identifier that is "sensible" */
	private Optional<IToken> lookupIdentifierIfInOperation(IToken literal, boolean leftHandLookup) {
		// -1 looks left (x = 'a' gives x), +1 looks right ('a' = x gives x).
		int lookupDirection = 1;
		if (leftHandLookup) {
			lookupDirection = -1;
		}

		int literalIndex = preprocessedTokens.indexOf(literal);
		int operatorIndex = literalIndex + lookupDirection;
		int identifierIndex = operatorIndex + lookupDirection;
		// For `<fs> = 'a'` the index first lands on ">". Stepping once more reaches the name fs.
		// The same holds on the right for "<".
		if (isFieldSymbolAt(identifierIndex)) {
			identifierIndex += lookupDirection;
		}
		if (isIdentifierInOperationAt(operatorIndex, identifierIndex)) {
			return Optional.of(preprocessedTokens.get(identifierIndex));
		}

		// Check if the identifier is at the start of a statement, if so return empty
		// due to the fact that the identifier is a structure
		// e.g.: if (laenderloop.name <> 'test').
		if (literal.getLanguage() == ELanguage.ABAP && (identifierIndex >= 0 && isStartOfStatement(identifierIndex))) {
			return Optional.empty();
		}

		// On the left-hand side, also consider the token two positions further back
		if (leftHandLookup && identifierIndex >= 2) {
			identifierIndex -= 2;
			if (preprocessedTokens.get(identifierIndex).getType().isIdentifier()) {
				return Optional.of(preprocessedTokens.get(identifierIndex));
			}
		}
		return Optional.empty();
	}

	/** Indicates wether the identifier is located at the identifier index as part of a binary operation in comparison to the operator index */
	private boolean isIdentifierInOperationAt(int operatorIndex, int identifierIndex) {
		if (!isValidIndex(operatorIndex) || !isValidIndex(identifierIndex)) {
			return false;
		}
		IToken operatorToken = preprocessedTokens.get(operatorIndex);
		IToken identifierToken = preprocessedTokens.get(identifierIndex);
		
		// LPAREN counts as an operator, so in foo('a') the left-hand lookup returns foo.
		boolean isStandardOperation = isOperatorOrLParan(operatorToken) && identifierToken.getType().isIdentifier();
		boolean isMapKeyValuePattern = isInsideMapKeyValuePattern(operatorToken, identifierToken);
		
		return isStandardOperation || isMapKeyValuePattern;
	}

	/** Indicates wether the index is valid */
	private boolean isValidIndex(int index) {
		return index >= 0 && index < preprocessedTokens.size();
	}

	/** Indicates wether the pattern is identified correctly as the literal is the value of a key in a map */
	private boolean isInsideMapKeyValuePattern(IToken operatorToken, IToken identifierToken) {
		ELanguage language = preprocessedTokens.getFirst().getLanguage();
		// Only Go and Python. In {"k": "v"} the string key "k" is returned as the identifier for
		// "v".
		if(language != ELanguage.GO && language != ELanguage.PYTHON) {
			return false;
		}
		return operatorToken.getType() == ETokenType.COLON && identifierToken.getType() == ETokenType.STRING_LITERAL;
	}

	/** Indicates wether the token at this index is the start of a statement */
	private boolean isStartOfStatement(int index) {
		return index == 0 || preprocessedTokens.get(index - 1).getType() == ETokenType.DOT;
	}

	/** Returns true if the token is an operator and not part of a boolean operator */
	private static boolean isOperatorOrLParan(IToken token) {
		ETokenType tokenType = token.getType();
		// AND, OR, NOT and EQUIV are excluded, so an operand of a boolean operator is not taken as
		// the literal's identifier.
		return (!BOOLEAN_OPERATORS.contains(tokenType) && tokenType.isOperator()) || tokenType == ETokenType.LPAREN;
	}

	/** Indicates wether the position is a field symbol. */
	private boolean isFieldSymbolAt(int pos) {
		// Accepts pos on "<", on the name or on ">" of a field symbol. The bounds exclude the
		// first and last token.
		if (pos < 1 || pos >= preprocessedTokens.size() - 1) {
			return false;
		}

		IToken token = preprocessedTokens.get(pos);
		if (token.getType() == ETokenType.LT) {
			++pos;
		} else if (token.getType() == ETokenType.GT) {
			--pos;
		}

		IToken tokenBefore = preprocessedTokens.get(pos - 1);
		IToken tokenAfter = preprocessedTokens.get(pos + 1);
		return tokenBefore.getType() == ETokenType.LT && tokenAfter.getType() == ETokenType.GT;
	}

	/** Returns the first identifier if the literal is part of a conditional block */
	private Optional<IToken> lookupIdentifierIfInConditionalBlock(IToken literal) {
		Optional<IToken> identifier = lookupIdentifierIfInCaseWhen(literal);
		if (identifier.isEmpty()) {
			identifier = lookupIdentifierIfInSwitchWhen(literal);
		}
		return identifier;
	}

	/** Returns the first SWITCH identifier if the literal is part of a SWITCH WHEN block in ABAP */
	private Optional<IToken> lookupIdentifierIfInSwitchWhen(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);

		if (literalIndex >= 1 && preprocessedTokens.get(literalIndex - 1).getType() == ETokenType.WHEN) {

			// Searches backward to the nearest SWITCH. In SWITCH #( lv_x WHEN 'a' ... the operand
			// lv_x sits at SWITCH + 3.
			for (int currentIndex = literalIndex - 1; currentIndex >= 0; --currentIndex) {
				if (preprocessedTokens.get(currentIndex).getType() == ETokenType.SWITCH
						&& currentIndex < preprocessedTokens.size() - 3) {
					IToken switchOperand = preprocessedTokens.get(currentIndex + 3);
					if (switchOperand.getType().isIdentifier()) {
						return Optional.of(switchOperand);
					}
					return Optional.empty();
				}
			}
		}

		return Optional.empty();
	}

	/** Returns the first CASE identifier if the literal is part of a case when block */
	private Optional<IToken> lookupIdentifierIfInCaseWhen(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);
		if (literalIndex >= 1 && preprocessedTokens.get(literalIndex - 1).getType() == ETokenType.WHEN) {

			// search for first CASE as the CASE can be explicitly or implicitly typed
			// e.g.: CASE TYPE OF OR CASE AWART(3)
			for (int currentIndex = literalIndex - 1; currentIndex >= 0; --currentIndex) {
				// The nearest CASE before the WHEN is used. If its control token is not an
				// identifier, the result is empty and the SWITCH lookup is tried next.
				if (preprocessedTokens.get(currentIndex).getType() == ETokenType.CASE) {
					IToken caseControlIdentifier = preprocessedTokens.get(currentIndex + 1);
					if (caseControlIdentifier.getType() == ETokenType.LOWER) {
						caseControlIdentifier = preprocessedTokens.get(currentIndex + 2);
					}
					if (caseControlIdentifier.getType().isIdentifier()) {
						return Optional.of(caseControlIdentifier);
					}
					return Optional.empty();
				}
			}
		}

		return Optional.empty();
	}

	/** Returns the first declaration identifier if the literal is part of a value in a declaration */
	private Optional<IToken> lookupIdentifierIfInDefinition(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);
		if (literalIndex >= 1 && preprocessedTokens.get(literalIndex - 1).getType() == ETokenType.VALUE) {
			for (int currentIndex = literalIndex - 1; currentIndex >= 0; --currentIndex) {
				ETokenType currentTokenType = preprocessedTokens.get(currentIndex).getType();
				// For DATA lv_x TYPE c VALUE 'a'. lv_x is returned. Reaching a dot before a
				// declaration keyword gives empty.
				if (isStartOfStatement(currentIndex) && DATA_VALUE_DEFINITIONS.contains(currentTokenType)) {
					return Optional.of(preprocessedTokens.get(currentIndex + 1));
				}
				if (currentTokenType == ETokenType.DOT) {
					return Optional.empty();
				}
			}
		}

		return Optional.empty();
	}

	/** Returns the first identifier if the literal is part of a return statement in the scope of a get statement */
	private Optional<IToken> lookupIdentifierIfInProperty(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);
		if (literalIndex >= 1 && preprocessedTokens.get(literalIndex - 1).getType() == ETokenType.RETURN) {
			// Blocks closed before the literal (depth > 0) are skipped, so only a getter enclosing it counts.
			int depth = 0;
			for (int currentIndex = literalIndex - 1; currentIndex >= 0; --currentIndex) {
				ETokenType currentTokenType = preprocessedTokens.get(currentIndex).getType();
				if (currentTokenType == ETokenType.RBRACE) {
					depth++;
				} else if (currentTokenType == ETokenType.LBRACE && depth > 0) {
					depth--;
				} else if (currentTokenType == ETokenType.GET && depth == 0 && currentIndex >= 2) {
					// For Name { get { return "x"; } } GET is at 2 and Name at 0.
					return Optional.of(preprocessedTokens.get(currentIndex - 2));
				}
			}
		}

		return Optional.empty();
	}

	/** Returns the first identifier if the literal is part of a new statement */
	private Optional<IToken> lookupIdentifierIfInNewStatement(IToken literal) {
		int literalIndex = preprocessedTokens.indexOf(literal);

		// detect following pattern: <IDENTIFER = new IDENTIFIER( STRING_LITERAL ) ;
		if (literalIndex >= 5 && preprocessedTokens.get(literalIndex - 3).getType() == ETokenType.NEW) {
			IToken identifier = preprocessedTokens.get(literalIndex - 5);
			if (identifier.getType() == ETokenType.IDENTIFIER) {
				return Optional.of(identifier);
			}
		}

		return Optional.empty();
	}

	/**
	 * Returns the text part for the finding
	 */
	protected abstract String getFindingsMessageText();
	
	/**
	 * Decides whether the identifier found for a literal leads to a finding. It is not consulted
	 * when findAllMatchingLiteral is true.
	 */
	protected abstract boolean isMatchingIdentifier(IToken token);
}
