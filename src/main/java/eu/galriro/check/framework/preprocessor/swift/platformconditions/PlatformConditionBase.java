/*
 * Defines the shared shape of a Swift platform condition: a non-empty name, parsing of a condition
 * call from a token stream, and parsing of a configured value. parseGeneric matches an identifier
 * followed by a balanced parenthesised run at the current position and checks that the identifier
 * equals this condition's name. It returns the parenthesised tokens and the total token count;
 * subclasses then fully match those tokens against their own pattern and advance the stream
 * themselves. looksLikePlatformCondition probes with the same pattern but without checking the
 * name.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class PlatformConditionBase {

    protected static final Logger LOGGER = LogManager.getLogger();

    /** Parse pattern for the generic part, must be matched at position. */
    private static final TokenPattern GENERIC_PARSE_PATTERN = new TokenPattern()
            .sequence(new TokenPattern().sequence(ETokenType.IDENTIFIER).group(1)
                    .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false)
                        .group(2)).group(0);

    /**
     * Compared with the source identifier in parseGeneric, so it must equal the text as written.
     */
    public final @NonNull String name;

    protected PlatformConditionBase(@NonNull String name) {
        Preconditions.checkNotNull(name);
        // An empty name is rejected, since no identifier token could equal it.
        Preconditions.checkArgument(!name.isEmpty());
        this.name = name;
    }

    /**
     * Create a copy of this condition, but its {@link #name} is replaced by the passed value.
     * Used to deal with aliasing.
     */
    public abstract @NonNull PlatformConditionBase copyWithName(
            @NonNull String newName);


    /** Should parse from the current position. */
    public abstract @NonNull PlatformConditionParseResult parse(@NonNull TokenStream tokenStream)
            throws ParseException;

    /**
     * Parse a value from the string representation given in the configuration.
     */
    public abstract @NonNull Object parseConfig(@NonNull String configValue)
            throws ParseException;

    /**
     * tokenCount spans the whole match (group 0), nameToken is group 1, and valueTokens is group
     * 2, the parenthesised part that subclass patterns match from its opening parenthesis.
     */
    protected record GenericParseResult(int tokenCount, IToken nameToken, List<IToken> valueTokens) {
    }

    protected @NonNull GenericParseResult parseGeneric(@NonNull TokenStream tokenStream)
            throws ParseException {
        // Group 1 is a single identifier and group 2 is the nested parenthesis run, e.g. os(iOS)
        // gives os and ( iOS ), with 4 tokens in group 0.
        TokenPatternMatch match = GENERIC_PARSE_PATTERN.matchAtCurrentPosition(tokenStream);
        // All three groups must be present, otherwise a ParseException reports the current token.
        verifyMatch(tokenStream, match, 0, 1, 2);

        // Group 1 is a single IDENTIFIER in the pattern, so it holds exactly one token.
        IToken nameToken = match.groupTokens(1).get(0);
        // An alias is accepted only through a copy made by copyWithName, because the name must
        // equal the token text exactly.
        if (!name.equals(nameToken.getText())) {
            throw new ParseException("Generic parse failed due to unequal names '%s' != '%s' at: %s"
                    .formatted(name, nameToken.getText(), tokenStream.peekCurrent()));
        }

        // An empty count is turned into a ParseException rather than a default of zero.
        int tokenCount = match.groupTokenCount(0)
                .orElseThrow(() -> new ParseException("Generic parse failed due to missing match 0 at: " + tokenStream.peekCurrent()));

        List<IToken> valueTokens = match.groupTokens(2);

        return new GenericParseResult(tokenCount, nameToken, valueTokens);
    }

    /**
     * Check whether the current position looks like a {@link PlatformConditionBase}.
     * @return the name of the condition in case it looks like a platform condition
     */
    static Optional<String> looksLikePlatformCondition(@NonNull TokenStream tokenStream) {
        // The same pattern as parseGeneric, but any identifier is accepted, so the caller gets the
        // name to look up.
        TokenPatternMatch match = GENERIC_PARSE_PATTERN.matchAtCurrentPosition(tokenStream);

        try {
            // A ParseException is used only as a signal here and becomes an empty result.
            verifyMatch(tokenStream, match, 0, 1, 2);
        } catch (ParseException e) {
            return Optional.empty();
        }

        List<IToken> nameTokens = match.groupTokens(1);

        return Optional.of(nameTokens.get(0).getText());
    }

    /**
     * A null match always throws; otherwise the groups are checked in the given order and the
     * first missing one is reported.
     */
    @Contract("_, null, _ -> fail")
    protected static void verifyMatch(@NonNull TokenStream tokenStream,
                                      @Nullable TokenPatternMatch match, int... expectedGroups)
            throws ParseException {
        if (match == null) {
            throw new ParseException("Parse pattern did not match at: " + tokenStream.peekCurrent());
        }

        for (int groupIndex : expectedGroups) {
            if (!match.hasGroup(groupIndex)) {
                throw new ParseException("Parse pattern match misses at least group %d at: %s"
                        .formatted(groupIndex, tokenStream.peekCurrent()));
            }
        }
    }

    @Override
    public abstract String toString();

}
