package eu.galriro.check.framework.preprocessor.swift;

import com.google.common.base.Preconditions;
import com.google.common.base.Verify;

import eu.galriro.check.framework.preprocessor.swift.platformconditions.IEvaluableConditionValue;
import eu.galriro.check.framework.preprocessor.swift.platformconditions.ParseException;
import eu.galriro.check.framework.preprocessor.swift.platformconditions.PlatformConditionParseResult;
import eu.galriro.check.framework.preprocessor.swift.platformconditions.SwiftPlatformConditions;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenStream;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Evaluates a single condition with an operator stack and a value stack (shunting-yard style).
 * Each instance holds state and is used for one evaluation only.
 */
class SwiftCompilationCondition {

  private static final Logger LOGGER = LogManager.getLogger();

  private final TokenStream conditionTokens;
  private final Deque<Boolean> values = new ArrayDeque<>();
  private final Deque<IToken> operators = new ArrayDeque<>();
  private final SwiftCompilerControlConfig config;

  /**
   * Creates a new swift compilation condition.
   *
   * @param config               The configuration to evaluate the condition against. Must not be
   *                             {@code null}.
   * @param rawConditionTokens   The tokens of the condition (not including {@code
   *                             #if/#elseif/#else}. Must not be {@code null} and must contain at
   *                             least one token.
   */
  private SwiftCompilationCondition(@NonNull SwiftCompilerControlConfig config,
                                    @NonNull List<IToken> rawConditionTokens) {
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(rawConditionTokens);
    // Raw tokens may consist only of comments and EOLs; that case passes this check but fails the
    // verify after filtering.
    Preconditions.checkArgument(!rawConditionTokens.isEmpty(), "Condition tokens must not be empty");
    this.config = config;
    this.conditionTokens = filterAndWrapRawConditionTokens(rawConditionTokens);
    Verify.verify(!this.conditionTokens.isExhausted(),
        "Filtered condition tokens must not be empty");
  }
  /**
   * Filters out comments and EOL tokens from raw condition tokens and wraps the result into a token stream.
   *
   * @param rawTokens The list of raw condition tokens to filter and wrap.
   * @return A TokenStream containing the filtered and wrapped condition tokens.
   */
  private static @NonNull TokenStream filterAndWrapRawConditionTokens(@NonNull List<IToken> rawTokens) {
    // note: need to filter all comments already here, conditions would otherwise unnecessarily need to handle these everywhere
    var filteredTokens = rawTokens.stream()
        .filter(t -> !TokenUtils.isCommentToken(t) && t.getType() != ETokenType.EOL)
        .toList();
    // Starts at position 0; advancing over the stream is done by evaluateInternal and by the
    // platform-condition or custom-flag parsers.
    return new TokenStream(filteredTokens, 0);
  }

  /**
   * Returns the operator priority (higher number = more precedence) of the given Swift condition operator token.
   *
   * @param token The token with one of the Swift condition operators: {@code !, &&, ||}. Must not be {@code null}.
   * @return The operator priority (higher number = more precedence) or -1 if an unexpected token type was given.
   */
  private static int precedence(@NonNull IToken token) {
    // '!' binds tighter than '&&', and '&&' tighter than '||', so 'a || b && !c' is evaluated as
    // 'a || (b && (!c))'. '(' gets -1, so nothing is ever popped past it.
    return switch (token.getType()) {
      case NOT -> 3;
      case ANDAND -> 2;
      case OROR -> 1;
      default -> -1;
    };
  }

  /**
   * Evaluates a literal value to a Boolean. Any literal other than {@code false} is considered
   * {@code true}.
   *
   * @param token The literal token to evaluate. Should be a boolean literal.
   * @return true if the token is not "false" (case insensitive), false otherwise.
   */
  private static boolean evaluateLiteral(@NonNull IToken token) {
    String value = token.getText();
    // Any text other than "false", in any letter case, counts as true.
    return !value.equalsIgnoreCase("false");
  }

  /**
   * Evaluate identifiers, which can be platform conditions or custom flags.
   *
   * @param identifier          The identifier to evaluate. Must not be {@code null}.
   * @return                    {@code true} if the condition is true, {@code false} otherwise.
   * @throws EvaluationException If the platform condition could not be parsed.
   */
  private boolean evaluateIdentifier(@NonNull IToken identifier) throws EvaluationException {
    try {
      // check for platform conditions first:
      var maybePlatformCondition = SwiftPlatformConditions.parse(conditionTokens);
      return maybePlatformCondition.map(parseResult ->
          evaluatePlatformCondition(parseResult, identifier))
        .orElseGet(() -> evaluateCustomFlag(identifier));
    } catch (ParseException e) {
      throw new EvaluationException(
          "Could not parse platform condition '%s'".formatted(identifier.getText()), e);
    }
  }

  /**
   * Evaluate platform conditions based on the parsed result and identifier token.
   *
   * @param parsedCondition The parsed result of the platform condition.
   * @param identifierToken The identifier token associated with the platform condition.
   * @return {@code true} if the condition matches any candidate condition value, {@code false} otherwise.
   */
  private boolean evaluatePlatformCondition(
    @NonNull PlatformConditionParseResult parsedCondition,
    @NonNull IToken identifierToken) {

    Set<Object> configValues = config.getPlatformConditionValues(parsedCondition.condition().name);

    // handle configs with missing values for the given condition
    if (configValues.isEmpty()) {
      LOGGER.warn(
        "Swift platform condition '{}': No value configured. Encountered at '{}:{}'. "
          + "Unconfigured platform conditions always evaluate to 'false'. "
          + "Configure a suitable value for the platform condition in the analysis profile.",
        parsedCondition.condition().name,
        identifierToken.getOriginId(),
        identifierToken.getLineNumber() + 1
      );
      // A missing value always means false, so a platform check on an unconfigured platform
      // condition is treated as inactive.
      return false;
    }

    // evaluate the parsed condition value against all configured values
    IEvaluableConditionValue parsedValue = parsedCondition.value();
    var evaluatedValues = configValues.stream()
      .map(parsedValue::evaluate)
      .filter(Optional::isPresent)
      .map(Optional::get)
      .toList();

    // configured values that could not be evaluated are reported as a warning
    if (configValues.size() != evaluatedValues.size()) {
      LOGGER.warn(
          "Swift platform condition '{}': At least one of the candidate configuration values "
              + "could not be evaluated: {}",
          parsedCondition.condition().name,
          configValues.stream()
          .map(Objects::toString)
          .collect(Collectors.joining(", "))
      );
    }

    // a condition is true if one of the possible candidate values are true
    return evaluatedValues.stream()
      .anyMatch(Boolean::booleanValue);
  }

  /**
   * Evaluate custom flags based on the identifier token.
   *
   * @param identifierToken The identifier token associated with the custom flag.
   * @return {@code true} if the custom flag is enabled, {@code false} otherwise.
   */
  private boolean evaluateCustomFlag(@NonNull IToken identifierToken) {
    // just a custom flag
    String identifierName = identifierToken.getText();
    // A custom flag takes up exactly one token.
    conditionTokens.advancePosition(1);
    return config.isCustomFlagEnabled(identifierName);
  }

  /**
   * Pops the top operator from the operator stack, applies it to the operand(s) popped from the
   * value stack and returns the result.
   *
   * <ul>
   *   <li><code>!</code>: negation of one operand
   *   <li><code>&amp;&amp;</code>: conjunction of two operands
   *   <li><code>||</code>: disjunction of two operands
   * </ul>
   */
  private boolean evaluateTopOperator() throws EvaluationException {
    var operator = operators.pop();
    return switch (operator.getType()) {
      case NOT -> {
        // '!' is unary: it takes a single value and pushes one back.
        boolean operand = values.pop();
        yield !operand;
      }
      case ANDAND -> {
        // The right operand was pushed last, so it is popped before the left one.
        boolean right = values.pop(), left = values.pop();
        yield left && right;
      }
      case OROR -> {
        boolean right = values.pop(), left = values.pop();
        yield left || right;
      }
      default -> throw new EvaluationException(
          "Invalid operator: " + operator.getType() + " (" + operator.getText() + ")");
    };
  }

  /**
   * Evaluates back down to the nearest '('. That '(' stays on the stack for the RPAREN case to
   * remove.
   */
  private void evaluateOperatorsInCurrentParenthesisGroup() throws EvaluationException {
    while (!operators.isEmpty() && operators.peek().getType() != ETokenType.LPAREN) {
      values.push(evaluateTopOperator());
    }
  }

  /**
   * Forces evaluation of previous operators if they have higher or equal precedence than the one given.
   *
   * @param currentToken The current (operator) token. Must not be {@code null}.
   */
  private void evaluatePreviousOperatorsWithPrecedence(IToken currentToken)
      throws EvaluationException {
    // Equal precedence also forces evaluation, so '&&' and '||' are left-associative. A prefix '!'
    // has no left operand, so it never evaluates earlier operators.
    while (currentToken.getType() != ETokenType.NOT && !operators.isEmpty() && !values.isEmpty()
      && precedence(currentToken) <= precedence(operators.peek())) {
      values.push(evaluateTopOperator());
    }
  }

  /**
   * Internal evaluation function evaluating the condition tokens with an operator/value stack
   * machine until the token stream is exhausted.
   *
   * @return {@code true} if the condition is fulfilled, {@code false} otherwise.
   * @throws EvaluationException if the expression could not be interpreted.
   */
  private boolean evaluateInternal() throws EvaluationException {
    while (!conditionTokens.isExhausted()) {
      IToken currentToken = conditionTokens.peekCurrent();

      switch (currentToken.getType()) {
        case NOT, ANDAND, OROR -> {
          evaluatePreviousOperatorsWithPrecedence(currentToken);
          operators.push(currentToken);
          conditionTokens.advancePosition(1);
        }
        case BOOLEAN_LITERAL -> {
          values.push(evaluateLiteral(currentToken));
          conditionTokens.advancePosition(1);
        }
        // No advance happens here; evaluateIdentifier moves the stream past whatever it consumed.
        case IDENTIFIER -> values.push(evaluateIdentifier(currentToken));
        case LPAREN -> {
          operators.push(currentToken);
          conditionTokens.advancePosition(1);
        }
        case RPAREN -> {
          evaluateOperatorsInCurrentParenthesisGroup(); // evaluate expression
          // If there is no matching '(', this either pops from an empty stack or removes some
          // other token; any exception this causes is wrapped by evaluate.
          operators.pop(); // remove opening parenthesis, not related to change on values
          conditionTokens.advancePosition(1);
        }
        default -> throw new EvaluationException("Unexpected token: " + currentToken);
      }
    }

    return completeEvaluation();
  }

  /**
   * Processes and completes the evaluation of the remaining operators, verifies that the state of the stacks
   * is valid, and returns the single boolean result value.
   *
   * @throws EvaluationException if the value stack does not contain exactly one element after
   *     completion.
   */
  private boolean completeEvaluation() throws EvaluationException {
    // apply rules of above to clean up current values
    while (!operators.isEmpty()) {
      // The '(' tokens still open here reach evaluateTopOperator's default branch and fail with an
      // EvaluationException.
      values.push(evaluateTopOperator());
    }

    // There should be only one value left
    if (values.size() != 1) {
      throw new EvaluationException(
          "Value stack not empty after completed evaluation; "
              + "still contains %d elements".formatted(values.size()));
    }

    // pop the last value and return
    return values.pop();
  }

  /**
   * Evaluates the given condition tokens against the given configuration. Supports boolean
   * literals, platform conditions, custom flags, the operators {@code !}, {@code &&} and
   * {@code ||}, and parentheses.
   *
   * @param conditionTokens The tokens of the condition. Must not be {@code null} or empty.
   * @param config  The configuration to evaluate the condition against. Must not be {@code null}.
   * @return        true if the condition is fulfilled, false otherwise.
   * @throws EvaluationException If the expression could not be interpreted.
   */
  public static boolean evaluate(@NonNull List<IToken> conditionTokens,
                                 @NonNull SwiftCompilerControlConfig config)
    throws EvaluationException {
    try {
      var condition = new SwiftCompilationCondition(config, conditionTokens);
      return condition.evaluateInternal();
    } catch (Exception e) {
      var firstToken = conditionTokens.get(0);
      throw new EvaluationException("Could not evaluate condition '%s' at '%s:%d' "
          .formatted(StringUtils.escapeChars(TokenStreamTextUtils.concatTokenTexts(conditionTokens, " "),
                  StringUtils.ESCAPE_NEWLINE),
              firstToken.getOriginId(),
              firstToken.getLineNumber() + 1),
          e);
    }
  }
}
