/*
 * Handles conditions of the form name(>=version) or name(<version), such as swift or compiler, and
 * also serves the registry as a fallback for unknown names through copyWithName. parse takes the
 * value tokens from parseGeneric, matches the parenthesized operator and version, and returns a
 * Value holding that bound. parseConfig turns a configured string into a Version, and
 * Value.evaluate then compares that configured Version against the parsed bound.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;

import java.util.Optional;

import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

class VersionPlatformCondition extends PlatformConditionBase {

    public VersionPlatformCondition(@NonNull String name) {
        super(name);
    }

    @Override
    public @NonNull VersionPlatformCondition copyWithName(@NonNull String newName) {
        return new VersionPlatformCondition(newName);
    }

    /**
     * Matches "(", then either >= or < as group 0, then every token up to ")" as group 1, then
     * ")"; matchFully requires the whole value token list to fit this shape.
     */
    private static final TokenPattern VALUE_PARSE_PATTERN = new TokenPattern()//
            .sequence(ETokenType.LPAREN)//
            .alternative(ETokenType.GTEQ, ETokenType.LT).group(0)//
            .skipUntil(ETokenType.RPAREN).group(1)//
            .sequence(ETokenType.RPAREN);

    @Override
    public @NonNull PlatformConditionParseResult parse(@NonNull TokenStream tokenStream) throws ParseException {
        GenericParseResult genericParseResult = parseGeneric(tokenStream);

        TokenPatternMatch valueMatch = VALUE_PARSE_PATTERN.matchFully(genericParseResult.valueTokens());
        verifyMatch(tokenStream, valueMatch, 0, 1);

        ETokenType qualifierType = valueMatch.groupTokens(0).get(0).getType();
        // Only >= and < map to a comparison direction; any other operator type throws.
        boolean isLargerEqual = switch (qualifierType) {
        case GTEQ -> true;
        case LT -> false;
        default ->
            throw new ParseException(
                    "Version parse failed due to invalid comparison operator '%s' at: %s"
                            .formatted(qualifierType, tokenStream.peekCurrent()));
        };
        // The group 1 token texts are joined and read as a dotted version, so a value that does
        // not parse, such as "5.x", raises a ParseException here.
        String versionString = TokenStreamTextUtils.concatTokenTexts(valueMatch.groupTokens(1));
        Version version = Version.parse(versionString).orElseThrow(() -> new ParseException(
                "Version parse of '%s' failed at: %s".formatted(versionString, tokenStream.peekCurrent())));

        // The stream is advanced only after every check passed, so a failure above returns before
        // any token is consumed, and the registry's fallback loop can try the next condition on
        // the same stream.
        tokenStream.advancePosition(genericParseResult.tokenCount());
        return new PlatformConditionParseResult(this, new Value(isLargerEqual, version));

    }

    @Override
    public @NonNull Object parseConfig(@NonNull String configValue) throws ParseException {
        if (StringUtils.isEmpty(configValue)) {
            throw new ParseException("Empty configuration value");
        }

        return Version.parse(configValue)
                .orElseThrow(() -> new ParseException("Cannot parse version '%s' from configuration"
                        .formatted(configValue)));
    }

    @Override
    public String toString() {
        return "VersionPlatformCondition{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * The bound applies to the configured version: with >=5.9, a configured 5.10 gives true (10 >
     * 9), and 5.9.0 gives true too because trailing zeros compare equal.
     */
    static class Value implements IEvaluableConditionValue {
        private final boolean isLargerEqual;
        private final Version version;

        private Value(boolean isLargerEqual, @NonNull Version version) {
            this.isLargerEqual = isLargerEqual;
            this.version = version;
        }

        @Override
        public Optional<Boolean> evaluate(@NonNull Object configValue) {
            if (configValue instanceof Version otherVersion) {
                if (this.isLargerEqual) {
                    return Optional.of(otherVersion.isGreaterOrEqual(this.version));
                } else {
                    return Optional.of(otherVersion.isLess(this.version));
                }
            }
            // A configured value that is not a Version, such as a String from the string fallback
            // condition, yields empty rather than false.
            return Optional.empty();
        }

        @Override
        public String toString() {
            // Renders the bound back in source form, for example ">=5.9".
            return (this.isLargerEqual ? ">=" : "<") + this.version;
        }
    }
}
