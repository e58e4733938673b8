package eu.galriro.check.framework.preprocessor.swift;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Utility class for Swift (C-like) compiler control statements and build configuration expression directives.
 */
class SwiftCompilerControlStatements {
  /** Set of conditional compilation directives in Swift. */
  private static final Set<String> CONDITIONAL_DIRECTIVES =
      Set.of("#if", "#elseif", "#else", "#endif");

  /** Set of line control statements directives in Swift. */
  private static final Set<String> LINECONTROL_DIRECTIVES =
      Set.of("#sourceLocation");

  /** Set of availability condition directives in Swift. */
  private static final Set<String> AVAILABILITY_CONDITION_DIRECTIVES =
      Set.of("#available", "#unavailable");

  /**
   * Checks whether the text of the given token has the given content.
   */
  private static boolean hasTokenText(@NonNull IToken token, @NonNull String text) {
    // Exact and case-sensitive, so '#IF' is not a directive.
    return text.equals(token.getText());
  }

  /**
   * Determines whether the given token is a Swift preprocessor directive.
   *
   * @param token the token to check
   * @return true if the token was scanned as preprocessor directive, treating all directives
   * uniformly.
   */
  public static boolean isDirective(@NonNull IToken token) {
    return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE;
  }

  /**
   * Determines whether the given token is a Swift conditional compilation directive.
   *
   * @param token the token to check
   * @return true if the token represents a conditional compilation directive, false otherwise
   */
  public static boolean isConditional(@NonNull IToken token) {
    // Only tokens the scanner typed as PREPROCESSOR_DIRECTIVE count, so text like "#if" inside a
    // string or comment is never matched.
    return isDirective(token) && CONDITIONAL_DIRECTIVES.contains(token.getText());
  }

  /**
   * Determines whether the given token is a Swift line control directive.
   *
   * @param token the token to check
   * @return true if the token represents a line control directive, false otherwise
   */
  public static boolean isLineControl(@NonNull IToken token) {
    return isDirective(token) && LINECONTROL_DIRECTIVES.contains(token.getText());
  }

  /**
   * Determines whether the given token is a Swift availability condition directive.
   *
   * @param token the token to check
   * @return true if the token represents an availability condition directive, false otherwise
   */
  public static boolean isAvailability(@NonNull IToken token) {
    return isDirective(token) && AVAILABILITY_CONDITION_DIRECTIVES.contains(token.getText());
  }

  /**
   * Determines whether the given token is a Swift {@code #if} conditional compilation directive.
   *
   * @param token the token to check
   * @return true if the token is a {@code #if} directive, false otherwise
   */
  public static boolean isIf(@NonNull IToken token) {
    return isDirective(token) && hasTokenText(token, "#if");
  }

  /**
   * Determines whether the given token is a Swift {@code #endif} directive.
   *
   * @param token the token to check
   * @return true if the token is a {@code #endif} directive, false otherwise
   */
  public static boolean isEndif(@NonNull IToken token) {
    return isDirective(token) && hasTokenText(token, "#endif");
  }

  /**
   * Determines whether the given token is a Swift {@code #elseif} directive.
   *
   * @param token the token to check
   * @return true if the token is a {@code #elseif} directive, false otherwise
   */
  public static boolean isElseif(@NonNull IToken token) {
    return isDirective(token) && hasTokenText(token, "#elseif");
  }

  /**
   * Determines whether the given token is a Swift {@code #else} directive.
   *
   * @param token the token to check
   * @return true if the token is a {@code #else} directive, false otherwise
   */
  public static boolean isElse(@NonNull IToken token) {
    return isDirective(token) && hasTokenText(token, "#else");
  }

  /**
   * Find the first index of a {@code #if} directive in a token stream.
   *
   * @param tokens - The tokens to search in
   * @param position - the start offset
   * @param endIndex - the end offset
   * @return the token index that points to the {@code #if} directive
   */
  public static int findFirstIfDirective(
      @NonNull List<IToken> tokens,
      int position,
      int endIndex) {
    // Only the first match is looked for, between position and endIndex; what is returned when
    // there is none depends on TokenStreamUtils.
    return TokenStreamUtils.firstTokenOfTypeWithText(tokens, position, endIndex,
        Collections.singleton(ETokenType.PREPROCESSOR_DIRECTIVE),
        "#if");
  }
}
