/*
 * Parses a condition whose argument is a single token in parentheses, e.g. name(value), and
 * accepts any non-empty string from configuration. parseAsStringValue does the shared matching and
 * itself calls no advance; parse then advances by the matched count and wraps the token text in a
 * Value. Value.evaluate is true only for a configured String equal to that text.
 * EnumPlatformCondition reuses both parseAsStringValue and Value.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;

import java.util.Optional;

import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Base class for platform conditions that have string values.
 * Can be subclassed when there is a fixed set of values, see {@link EnumPlatformCondition}.
 */
class StringPlatformCondition extends PlatformConditionBase {

    /** Parse pattern for the value, must be matched fully. */
    private static final TokenPattern VALUE_PARSE_PATTERN = new TokenPattern()
            .sequence(ETokenType.LPAREN)
            .alternative(ETokenType.IDENTIFIER, ETokenType.NONE)
            .group(0)
            .sequence(ETokenType.RPAREN);

    public StringPlatformCondition(@NonNull String name) {
        super(name);
    }

    @Override
    public @NonNull StringPlatformCondition copyWithName(@NonNull String newName) {
        return new StringPlatformCondition(newName);
    }

    /**
     * Lets subclasses inspect the value token before the stream is moved.
     */
    protected record StringParseResult(int tokenCount, IToken valueToken) {
    }

    protected @NonNull StringParseResult parseAsStringValue(@NonNull TokenStream tokenStream)
            throws ParseException {
        GenericParseResult genericParseResult = parseGeneric(tokenStream);

        // The parenthesised part must be exactly an opening parenthesis, one IDENTIFIER or NONE
        // token, and a closing parenthesis; e.g. (iOS, x) fails the full match and throws.
        TokenPatternMatch valueMatch = VALUE_PARSE_PATTERN.matchFully(genericParseResult.valueTokens());
        verifyMatch(tokenStream, valueMatch, 0);

        // Group 0 is a single token in the pattern, so index 0 is its only entry.
        IToken valueToken = valueMatch.groupTokens(0).get(0);
        return new StringParseResult(genericParseResult.tokenCount(), valueToken);
    }

    @Override
    public @NonNull PlatformConditionParseResult parse(@NonNull TokenStream tokenStream) throws ParseException {
        StringParseResult stringParseResult = parseAsStringValue(tokenStream);
        // Advances past the name and the parentheses, e.g. 4 tokens for os(iOS).
        tokenStream.advancePosition(stringParseResult.tokenCount);
        return new PlatformConditionParseResult(this, new Value(stringParseResult.valueToken.getText()));
    }

    @Override
    public @NonNull Object parseConfig(@NonNull String configValue) throws ParseException {
        if (StringUtils.isEmpty(configValue)) {
            throw new ParseException("Empty configuration value");
        }
        // Returned as is, so evaluate compares it case-sensitively with the source text.
        return configValue;
    }

    @Override
    public String toString() {
        return "StringPlatformCondition{" +
                "name='" + name + '\'' +
                '}';
    }

    /** As assigned at compile time. */
    static class Value implements IEvaluableConditionValue {

        private final String value;

        protected Value(@NonNull String value) {
            this.value = value;
        }

        @Override
        public Optional<Boolean> evaluate(@NonNull Object configValue) {
            // A configured value of any other type, such as the import condition's ConfigValue,
            // gives an empty result instead of false.
            if (configValue instanceof String strValue) {
                return Optional.of(value.equals(strValue));
            }
            return Optional.empty();
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
