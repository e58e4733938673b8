package eu.galriro.check.framework.preprocessor.swift;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Information/utility methods for Swift conditional compilation clause management.
 *
 * <p>Terminology:
 *
 * <ul>
 *   <li>Conditional Compilation Block: A `#if` - `#endif` group, potentially including multiple
 *       {@link ClauseInfo clauses}
 *   <li>Clause: Part of a conditional compilation block, e.g., `#if`/`#elseif`/`#else`
 *   <li>Directive: Textual representation of a control statement (`#elseif`); the same as clause
 *       when only considering region contents and not attached condition tokens
 * </ul>
 */
class ConditionalCompilationClauses {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Stores information about a single clause of a conditional compilation block. All contained
   * data is only valid given the same token list used to obtain this information.
   *
   * @param token              The directive token starting this clause. Must not be {@code null}.
   * @param tokenIndex         The index of the directive token within the token list.
   * @param conditionTokens    The extracted condition tokens, or an empty list if none could be
   *                           extracted. Must not be {@code null}.
   * @param indexAfter         The index into the token list pointing to the first token following
   *                           the condition. Is by design
   *                           {@code tokenIndex + conditionTokens.size() + 1}.
   *
   * @see #toString()
   */
  public record ClauseInfo(@NonNull IToken token,
                           int tokenIndex,
                           @NonNull List<IToken> conditionTokens,
                           int indexAfter) {
    /**
     * Renders the directive text with its (1-based) line number and the condition tokens with
     * escaped newlines.
     */
    @Override
    public String toString() {
      return "ClauseInfo{"
          + "token=" + token.getText() + '@' + (token.getLineNumber() + 1)
          + ", tokenIndex=" + tokenIndex
          + ", conditionTokens=["
          + StringUtils.escapeChars(TokenStreamTextUtils.concatTokenTexts(conditionTokens),
              StringUtils.ESCAPE_NEWLINE) + ']'
          + ", indexAfter=" + indexAfter
          + '}';
    }
  }

  /**
   * Extracts information on all separate clause within a given conditional compilation block
   * (['{@code #if} ...] ['{@code #elseif} ...]* ['{@code #else} ...]? '{@code #endif}')
   *
   * @param tokens     The token list. Must not be null.
   * @param startIndex The index pointing to the conditional compilation block's first {@code #if}
   *                   token within {@code tokens}.
   *
   * @return A list of clause infos up to and including the first encountered '{@code #endif}'.
   *         Never empty.
   *
   * @throws IllegalArgumentException If startIndex is not pointing to a {@code #if} token.
   * @throws IndexOutOfBoundsException If startIndex is outside of token bounds.
   *
   * @see ClauseInfo
   */
  public static @NonNull List<ClauseInfo> extractClauses(@NonNull List<IToken> tokens,
                                                         int startIndex) {
    // The bounds check runs before the '#if' check so that an out-of-range start index fails with
    // IndexOutOfBoundsException, not with an exception from tokens.get.
    Preconditions.checkElementIndex(startIndex, tokens.size(),
        "Start tokenIndex must be within token list");
    Preconditions.checkArgument(SwiftCompilerControlStatements.isIf(tokens.get(startIndex)),
        "Start tokenIndex must point to an '#if' token");

    // Holds one entry per clause, in source order, beginning with the '#if' at startIndex.
    var clauseInfos = new ArrayList<ClauseInfo>();
    int index = startIndex;
    // Runs at least once, so the result always holds the starting '#if' clause even when no
    // further clause follows.
    do {
      // An unextractable condition yields an empty list, which makes indexAfter equal tokenIndex +
      // 1, the token directly after the directive.
      var conditionTokens = extractClauseCondition(tokens, index);
      clauseInfos.add(
          new ClauseInfo(tokens.get(index), index, conditionTokens, index + conditionTokens.size()+1));
    } while ( // stop when the '#endif' clause is gathered or no further clause exists
        (index = findIndexOfNextClause(tokens, index)) >= 0);
    // Ends with '#endif' only when one was found; if the list runs out first, the last entry is
    // the final clause found and the caller has to check for '#endif'.
    return clauseInfos;
  }

  /**
   * Given a list of information on separate clause, performs some rudimentary validation of their
   * structure. The actual evaluation of the conditions is not part of this.
   *
   * @param clauseInfos The infos on the separate clauses. May be null.
   *
   * @return {@link Optional#empty()} if all clauses are valid or else a
   *         {@link Optional#isPresent() present} Optional with a message describing a problem with
   *         the clauses.
   *
   * @see #extractClauses(List, int)
   * @see ClauseInfo
   */
  public static Optional<String> validateClauses(@Nullable List<ClauseInfo> clauseInfos) {
    // Null and empty are reported the same way, so callers may pass either.
    if (CollectionUtils.isNullOrEmpty(clauseInfos)) {
      return Optional.of("Empty conditional compilation block");
    }

    var first = clauseInfos.get(0);
    var last = clauseInfos.get(clauseInfos.size() - 1);

    // Checking the first clause for '#if' and the last for '#endif' up front lets the checks below
    // assume both ends are in place.
    if (!SwiftCompilerControlStatements.isIf(first.token)) {
      return Optional.of("Invalid first clause '%s' at lines %d-%d".formatted(first.token.getText(),
          first.token.getLineNumber() + 1, last.token.getLineNumber() + 1));
    }
    if (!SwiftCompilerControlStatements.isEndif(last.token)) {
      return Optional.of("Missing '#endif' at lines %s-%s".formatted(first.token.getLineNumber() + 1,
          last.token.getLineNumber() + 1));
    }

    // From here on only the directive tokens matter; the condition tokens play no part in
    // structural validation.
    var tokens = clauseInfos.stream().map(ClauseInfo::token).toList();

    // there should be at most one #else clause, directly before the #endif
    var elseCount = tokens.stream().filter(SwiftCompilerControlStatements::isElse).count();
    // For example, '#if', '#else', '#else', '#endif' gives elseCount = 2 and is rejected here.
    if (elseCount > 1) {
      return Optional.of("Multiple '#else' clauses at lines %d-%d".formatted(
          first.token.getLineNumber() + 1, last.token.getLineNumber() + 1));
    }
    // With two clauses ('#if', '#endif') no '#else' can be present, because the first and last
    // were checked above, so only three or more clauses need a placement check.
    if (elseCount == 1 && clauseInfos.size() >= 3) {
      var preLast = clauseInfos.get(clauseInfos.size() - 2);
      // For example, '#if', '#else', '#elseif', '#endif' has a single '#else' that is not the
      // second-to-last clause, so it is reported as misplaced.
      if (!SwiftCompilerControlStatements.isElse(preLast.token)) {
        return Optional.of("Misplaced '#else' clause at lines %d-%d".formatted(
            first.token.getLineNumber() + 1, last.token.getLineNumber() + 1));
      }
    }

    // there should be only one '#if' clause
    if (tokens.stream().filter(SwiftCompilerControlStatements::isIf).count() > 1) {
      // extractClauses skips nested blocks, so a second '#if' here can only come from clause lists
      // built some other way.
      return Optional.of("Multiple '#if' clauses at lines %d-%d".formatted(
          first.token.getLineNumber() + 1, last.token.getLineNumber() + 1));
    }

    // no problems found
    return Optional.empty();
  }

  /**
   * Finds the index of the next clause in a conditional compilation block starting at {@code
   * startIndex} by processing the directives; note that '{@code #if}' directives increment a
   * 'nested' seen counter, which can thus skip over their own '{@code #elseif}' and '{@code #else}'
   * clauses.
   *
   * @param tokens         The token list, must not be {@code null}.
   * @param startIndex     The current index to start from, must point to a conditional directive.
   *
   * @return The absolute index to the next clause directive ('{@code #elseif}', '{@code #else}'
   *         or '{@code #endif}') within {@code tokens} or else -1, if there is no further directive
   *         (start is the '{@code #endif}' or the end of the list was reached); note that this
   *         method always starts with the token <i>after</i> "{@code startIndex}".
   */
  private static int findIndexOfNextClause(@NonNull List<IToken> tokens, int startIndex) {
    // A non-directive start index is rejected, because skipping nested blocks relies on the
    // counter starting at the level of an actual clause.
    Preconditions.checkArgument(SwiftCompilerControlStatements.isConditional(tokens.get(startIndex)));
    // '#endif' closes the block, so the loop in extractClauses ends after it has recorded the
    // '#endif' clause.
    if (SwiftCompilerControlStatements.isEndif(tokens.get(startIndex))) {
      return -1; // next clause does not exist
    }

    int tokensSize = tokens.size();
    // if '#if' directives appear during idx incrementing, need to track nested '#if'-#[else]-'#endif' clauses
    int nestedSeenCounter = 0;
    for (int idx = startIndex + 1; idx < tokensSize; ++idx) {
      var token = tokens.get(idx);
      // only check for (#) directives that either start or end a tracked clause (#if, #else, #endif, ...)
      if (SwiftCompilerControlStatements.isConditional(token)) {
        if (SwiftCompilerControlStatements.isIf(token)) {
          ++nestedSeenCounter;
        } else { // #elseif, #else, #endif
          // The counter is zero only at the outer block's own level; there, the first '#elseif',
          // '#else' or '#endif' is the next clause.
          if (nestedSeenCounter == 0) {
            return idx;
          }
          // Inside a nested block, '#elseif' and '#else' are skipped, and only its '#endif' goes
          // back one nesting level.
          if (SwiftCompilerControlStatements.isEndif(token)) {
            --nestedSeenCounter;
          }
        } // elseif-else-endif
      } // isConditional()
    } // for idx

    // Also reached when a nested '#if' has no matching '#endif', because every later directive is
    // then treated as nested.
    return -1; // reached end of list before endif
  }

  /**
   * Extracts the condition tokens following a directive up to and including the first newline
   * token that is not enclosed in parentheses (or up to the end of the tokens).
   *
   * @param tokens              The tokens to process.
   * @param startIndex          The index of the directive token, after which the condition is
   *                            expected to follow.
   *
   * @return A list of all tokens following the directive up to and including the terminating
   *         newline, or an empty list if no end of the condition could be found.
   * @throws IndexOutOfBoundsException If startIndex+1 is beyond the end of {@code tokens}.
   * @throws NullPointerException     If tokens is null.
   */
  private static @NonNull List<IToken> extractClauseCondition(@NonNull List<IToken> tokens,
                                                             int startIndex) {
    // A directive may be the last token (a last line without newline); its condition is empty.
    Preconditions.checkPositionIndex(startIndex + 1, tokens.size(),
        "Start directiveTokenIndex+1 must be within token list");
    int idx = startIndex + 1; // first token after the directive

    // either advance through condition directly OR skip to the matching closing bracket;
    // an unmatched bracket stops the extraction
    boolean foundEndOfCondition = false;
    var tokenSize = tokens.size();
    outerWhile:
    while (idx < tokenSize) {
      var token = tokens.get(idx);
      switch (token.getType()) {
        case LPAREN -> {
          // Moves past '(' so the matching search starts inside the group. Any EOL inside
          // parentheses is then jumped over and does not end the condition.
          idx++;
          int closeIdx = TokenStreamUtils.findMatchingClosingToken(tokens, idx, ETokenType.LPAREN,
              ETokenType.RPAREN);
          // An unmatched '(' or an out-of-range result stops the scan, leaving foundEndOfCondition
          // false, and the empty list is returned.
          if (closeIdx < idx // covers -1
              || closeIdx >= tokenSize) { // covers anything greater than list size
            break outerWhile;
          }
          idx = closeIdx + 1;
        } // LPAREN

        case EOL -> {
          foundEndOfCondition = true;
          // The terminating EOL is included, so the sublist runs from startIndex+1 to idx
          // exclusive and its size matches indexAfter - tokenIndex - 1.
          idx++;
          break outerWhile;
        }

        default -> idx++;
      } // switch
    } // while

    if (!foundEndOfCondition && idx < tokenSize) { // return an empty list instead of null
      var clauseStart = tokens.get(startIndex);
      LOGGER.error("Could not extract clause condition of conditional compilation block: '{}' at '{}:{}'. Attempting to continue, but processing may be incomplete.",
          clauseStart.getText(), clauseStart.getOriginId(), clauseStart.getLineNumber() + 1);
      // An empty list is returned in place of null, so callers can always use size() when
      // computing indexAfter.
      return Collections.emptyList();
    }

    // Returns a view backed by tokens, so it holds only while that list is unchanged; for example,
    // '#if', 'A', EOL gives [A, EOL].
    return tokens.subList(startIndex + 1, idx);
  }
}
