package eu.galriro.check.framework.util.tokens;

import com.google.common.collect.ImmutableSet;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents a pattern for transforming token sequences. Patterns of this class
 * are build up of search and replacement patterns like the following:
 *
 * <pre>
 * - $a++ | $a += 1
 * - ++$a | $a += 1
 * - $a-- | $a -= 1
 * - --$a | $a -= 1
 * - $a -= $b | $a = $a - $b
 * - $a += $b | $a = $a + $b
 * - $a /= $b | $a = $a / $b
 * - $a *= $b | $a = $a * $b
 * - $a %= $b | $a = $a % $b
 * - $a ^= $b | $a = $a ^ $b
 * - $a \|= $b | $a = $a \| $b
 * - $a &amp;= $b | $a = $a &amp; $b
 * - $a &lt;&lt;= $b | $a = $a &lt;&lt; $b
 * - $a &gt;&gt;= $b | $a = $a &gt;&gt; $b
 * - $a &gt;&gt;&gt;= $b | $a = $a &gt;&gt;&gt; $b
 * </pre>
 * 
 */
public class TokenStreamTransformationPattern {

	/** Special prefix indicating that a token is a variable. */
	private static final String VARIABLE_PREFIX = "$";

	/** List of matchers for the search pattern */
	private final List<IMatcher> matchers = new ArrayList<>();

	/** Tokens representing the replacement pattern. */
	private final List<IToken> replacementPatternTokens;

	/** The language of the patterns */
	private final ELanguage language;

	/**
	 * Return value of
	 * {@link TokenStreamTransformationPattern.IMatcher#apply(List, int, Map)} that
	 * signals that the matcher does not match at the given position.
	 */
	public static final int NO_MATCH = -1;

	/**
	 * Return value of
	 * {@link TokenStreamTransformationPattern.IMatcher#apply(List, int, Map)} that
	 * signals that the matcher can stop further calls and replacement patterns for
	 * all later stream positions will also not match.
	 */
	private static final int NO_MATCH_UNTIL_END = -2;

	/** Constructor */
	public TokenStreamTransformationPattern(String searchPatternString, String replacementPatternString,
			ELanguage language) throws ConQATException {
		// The search pattern is scanned with the target language's scanner, so pattern tokens have
		// the same types as the stream tokens they must match.
		List<IToken> searchPatternTokens = ScannerUtils.getTokens(searchPatternString, language,
				"##token stream transformation pattern##");

		createMatchers(searchPatternTokens);

		replacementPatternTokens = ScannerUtils.getTokens(replacementPatternString, language,
				"##token stream transformation pattern##");

		this.language = language;
	}

	/** Generate the matchers for the given search pattern. */
	private void createMatchers(List<IToken> searchPatternTokens) throws ConQATException {
		for (int i = 0; i < searchPatternTokens.size(); ++i) {
			IToken token = searchPatternTokens.get(i);
			String text = token.getText();
			ETokenType type = token.getType();

			if (type == ETokenType.IDENTIFIER && text.startsWith(VARIABLE_PREFIX)) {
				// A variable is bounded by the type of the token after it, so a trailing variable
				// would have no end and is rejected.
				if (i + 1 >= searchPatternTokens.size()) {
					throw new ConQATException(
							"The last token in the search pattern may not be a variable!");
				}

				ETokenType endTokenType = searchPatternTokens.get(i + 1).getType();

				// The variable ends at the next pattern token's type, at a semicolon or at a brace,
				// so it never runs past the end of a statement or into or out of a block.
				matchers.add(new VariableMatcher(text, EnumSet.of(endTokenType, ETokenType.SEMICOLON,
						ETokenType.LBRACE, ETokenType.RBRACE)));
			} else {
				matchers.add(new TokenTypeMatcher(type, text));
			}
		}
	}

	/** Apply this pattern to the given tokens. */
	private @Nullable Result apply(List<IToken> tokens, int position, Set<TokenStreamTransformationPattern> exhaustedPatterns) {
		Map<String, List<IToken>> variables = new HashMap<>();

		int matchedTokens = matchSearchPattern(tokens, position, variables);

		// The pattern is recorded as exhausted, so the caller skips it at every later position of
		// this stream.
		if (matchedTokens == NO_MATCH_UNTIL_END) {
			exhaustedPatterns.add(this);
			return null;
		}

		if (matchedTokens == NO_MATCH) {
			return null;
		}

		List<IToken> result = createResult(tokens.get(position), variables);
		return removeBlockIfCSharpOutIntroducesVariable(result, variables, matchedTokens);
	}
	
	private static @NonNull Result removeBlockIfCSharpOutIntroducesVariable(List<IToken> result,
			Map<String, List<IToken>> variables, int matchedTokens) {

		// For C#, a result such as "{ int i = 5; }" would always introduce a compiler
		// warning, as `i` is an unused variable. This case occurs when the variable in
		// an "out" parameter is reused. So, as a special case in C#, we remove any
		// surrounding blocks.
		if (!result.isEmpty() && result.getFirst().getLanguage() == ELanguage.CS && surroundedWithBlock(result)
				&& containsCSharpOutVariableIntroduction(variables.values())) {
			// Drops the outer braces, e.g. "{ int i = 5; }" becomes "int i = 5;". This is a view
			// on the result list.
			return new Result(result.subList(1, result.size() - 1), matchedTokens);
		}
		return new Result(result, matchedTokens);
	}
	
	/** @return true if the token sequence is surrounded with a block/a LBRACE and RBRACE. */
	private static boolean surroundedWithBlock(List<IToken> result) {
		return !result.isEmpty() && result.getFirst().getType() == ETokenType.LBRACE
				&& result.getLast().getType() == ETokenType.RBRACE;
	}

	private static boolean containsCSharpOutVariableIntroduction(Collection<List<IToken>> variables) {
		// The range stops at size - 2 so that i + 2 stays in bounds. Bindings shorter than three
		// tokens never qualify. This matches shapes like "out int i", where an identifier-class
		// token follows two tokens after OUT.
		return variables.stream()
				.anyMatch(t -> IntStream.range(0, t.size() - 2)
						.anyMatch(i -> t.get(i).getType() == ETokenType.OUT
								&& t.get(i + 2).getType().getTokenClass()
										== ETokenType.ETokenClass.IDENTIFIER));
	}

	/** Apply the given transformation patterns to the token stream. */
	public static List<IToken> applyPatterns(List<IToken> tokens,
			List<TokenStreamTransformationPattern> patterns) {
		if (tokens.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		ELanguage language = tokens.getFirst().getLanguage();

		List<IToken> transformedTokens = new ArrayList<>();
		int position = 0;

		// A pattern whose literal tokens do not all occur somewhere in the stream can never match,
		// so it is dropped once up front.
		List<TokenStreamTransformationPattern> filteredPatterns = patterns.stream()
				.filter(p -> p.checkIfTypeMatcherMatches(tokens)).toList();

		// Shared across all positions of this call only, so exhaustion never leaks into another
		// stream.
		Set<TokenStreamTransformationPattern> exhaustedPatterns = new HashSet<>();

		while (position < tokens.size()) {
			Result result = applyPatterns(language, tokens, filteredPatterns, position, exhaustedPatterns);
			if (result == null) {
				// No pattern matched here: copy one token unchanged and move on by one.
				transformedTokens.add(tokens.get(position));
				position++;
			} else {
				transformedTokens.addAll(result.transformedTokens());
				// Skips every token consumed by the match, so matched tokens are never rescanned.
				position += result.matchedTokens();
			}
		}

		return transformedTokens;
	}

	/**
	 * Applies the given patterns in the given order to the token stream. With this
	 * method, the patterns will only be match at the current position, and will not
	 * be matched later in the stream.
	 */
	private static @Nullable Result applyPatterns(ELanguage language, List<IToken> tokens,
			List<TokenStreamTransformationPattern> patterns, int position,
			Set<TokenStreamTransformationPattern> exhaustedPatterns) {
		// The first pattern that matches wins, so the order of the list decides between
		// overlapping patterns.
		for (TokenStreamTransformationPattern pattern : patterns) {
			// The stream's language is taken from its first token.
			if (pattern.language != language) {
				continue;
			}
			if (exhaustedPatterns.contains(pattern)) {
				continue;
			}
			Result result = pattern.apply(tokens, position, exhaustedPatterns);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
	
	/**
	 * True only if every literal token of the search pattern occurs somewhere in the stream.
	 * Variables are ignored.
	 */
	private boolean checkIfTypeMatcherMatches(List<IToken> tokens) {
		for (IMatcher matcher : matchers) {
			if (!(matcher instanceof TokenTypeMatcher)) {
				continue;
			}
			TokenTypeMatcher tokenTypeMatcher = (TokenTypeMatcher) matcher;
			if (!tokenTypeMatcher.hasAnyMatch(tokens)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Matches the search pattern to the given token stream starting at the given
	 * position and stores the matched tokens of each variable in the given map.
	 * Returns the number of matched tokens, or {@link #NO_MATCH} or
	 * {@link #NO_MATCH_UNTIL_END} if the pattern does not match.
	 */
	private int matchSearchPattern(List<IToken> tokens, int startPosition, Map<String, List<IToken>> variables) {
		int tokenPosition = startPosition;

		for (IMatcher matcher : this.matchers) {
			// Running out of tokens before all matchers are used is an ordinary mismatch.
			if (tokenPosition >= tokens.size()) {
				return NO_MATCH;
			}

			int nextPosition = matcher.apply(tokens, tokenPosition, variables);

			if (nextPosition == NO_MATCH) {
				return NO_MATCH;
			}
			if (nextPosition == NO_MATCH_UNTIL_END) {
				return NO_MATCH_UNTIL_END;
			}
			// Every matcher must consume at least one token. Otherwise the outer loop could stop
			// advancing.
			CCSMAssert.isTrue(nextPosition > tokenPosition, "Matcher did not advance token stream.");
			tokenPosition = nextPosition;
		}

		return tokenPosition - startPosition;
	}

	/**
	 * Produces the result of this pattern based on the replacement pattern and the
	 * given set of variables.
	 */
	private List<IToken> createResult(IToken baseToken, Map<String, List<IToken>> variables) {
		List<IToken> result = new ArrayList<>();

		for (IToken token : replacementPatternTokens) {
			String text = token.getText();
			if (token.getType() == ETokenType.IDENTIFIER && text.startsWith(VARIABLE_PREFIX)) {
				List<IToken> variableMatch = variables.get(text);
				// Every variable in the replacement must also occur in the search pattern.
				CCSMAssert.isNotNull(variableMatch, "Variable " + text + " was not matched");
				// Variable tokens are inserted as matched and keep their own source positions.
				result.addAll(variableMatch);
			} else {
				// Literal replacement tokens take the offset, line and origin of the first matched
				// token, so they map back to the matched location.
				result.add(token.newToken(token.getType(), baseToken.getOffset(), baseToken.getLineNumber(),
						token.getText(), baseToken.getOriginId()));
			}
		}

		return result;
	}

	/** Get the language of this pattern. */
	public ELanguage getLanguage() {
		return language;
	}

	/** The result of applying this pattern at one specific location. */
	private record Result(List<IToken> transformedTokens, int matchedTokens) {
	}

	/** An element of a search pattern that matches itself to the token stream. */
	private interface IMatcher {

		/**
		 * Matches the given matcher to the token stream at the given position. On
		 * success the next position to check is returned. If the match is not possible,
		 * {@link TokenStreamTransformationPattern#NO_MATCH} is returned.
		 */
		int apply(List<IToken> tokens, int position, Map<String, List<IToken>> variables);
	}

	/**
	 * Matcher for one exact token. No more complicated matching is currently
	 * needed.
	 */
	private record TokenTypeMatcher(ETokenType type, String text) implements IMatcher {

		@Override
		public int apply(List<IToken> tokens, int position, Map<String, List<IToken>> variables) {
			IToken token = tokens.get(position);
			if (token.getType() == type && token.getText().equals(text)) {
				return position + 1;
			}
			return NO_MATCH;
		}

		private boolean hasAnyMatch(List<IToken> tokens) {
			IToken tokenByTypeAndText = TokenStreamUtils.getTokenByTypeAndText(tokens, text,
					Collections.singleton(type));
			return tokenByTypeAndText != null;
		}

		@Override
		public String toString() {
			return "TokenTypeMatcher[type=" + type + ",text=" + text + "]";
		}
	}

	/** A matcher for a variable. */
	private static class VariableMatcher implements IMatcher {

		/**
		 * Regular expression pattern to extract the length of the variable from their
		 * name. For example: <code>$s2</code> only matches 2 tokens. This can be used
		 * to cater for some edge cases where two often used variables would be matched
		 * as one, e.g. <br><code>foo(i) + bar(j)</code>.
		 */
		private static final Pattern MATCH_LENGTH_PATTERN = Pattern
				.compile("\\" + VARIABLE_PREFIX + "[a-zA-Z]+([0-9]+)");

		/** The name of the variable. */
		private final String variableName;

		/** The required end token type. */
		private final ImmutableSet<ETokenType> endTokenType;

		/** The maximal number or tokens to match. */
		private final int numberOfTokensToMatch;

		/** Marker for no token count limit. */
		private static final int NO_TOKEN_COUNT_LIMIT = -1;

		/** Constructor */
		private VariableMatcher(String variableName, Set<ETokenType> endTokenType) {
			this.variableName = variableName;
			this.endTokenType = ImmutableSet.copyOf(endTokenType);

			Matcher matcher = MATCH_LENGTH_PATTERN.matcher(variableName);
			if (matcher.matches()) {
				// The trailing digits set the limit, e.g. "$s2" gives 2. Names without trailing
				// digits, such as "$a", get no limit.
				numberOfTokensToMatch = Integer.parseInt(matcher.group(1));
			} else {
				numberOfTokensToMatch = NO_TOKEN_COUNT_LIMIT;
			}
		}

		@Override
		public int apply(List<IToken> tokens, int position, Map<String, List<IToken>> variables) {
			// Parentheses are skipped, so an end token nested inside "(...)" does not end the
			// variable.
			int endIndex = TokenStreamUtils.findFirstTopLevel(tokens, position,
					ITokenMatcher.anyOfType(endTokenType), List.of(ETokenType.LPAREN),
					List.of(ETokenType.RPAREN));

			// No end token was found at the top level from here on. Only if there is none inside
			// parentheses either is the pattern marked exhausted rather than retried at every
			// later position.
			if (endIndex == -1) {
				if (TokenStreamUtils.firstTokenMatching(tokens, position, ITokenMatcher.anyOfType(endTokenType)) == -1) {
					return NO_MATCH_UNTIL_END;
				}
				return NO_MATCH;
			}

			// A variable must cover at least one token.
			if (position == endIndex) {
				return NO_MATCH;
			}

			// Caps the binding, e.g. position 10, end token at 15, limit 2 gives endIndex 12. The
			// next matcher must then match at 12.
			if (numberOfTokensToMatch != NO_TOKEN_COUNT_LIMIT && endIndex > position + numberOfTokensToMatch) {
				endIndex = position + numberOfTokensToMatch;
			}

			// The binding is a view on the input list, not a copy.
			variables.put(variableName, tokens.subList(position, endIndex));

			return endIndex;
		}

		@Override
		public String toString() {
			return "VariableMatcher[variableName=" + variableName + ",endTokenType=" + endTokenType + "]";
		}
	}
}
