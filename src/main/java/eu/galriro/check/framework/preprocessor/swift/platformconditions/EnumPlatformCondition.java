/*
 * Parses a platform condition whose single parenthesised identifier is expected to come from a
 * fixed, non-empty set of values. Source parsing and configuration parsing both still accept a
 * value outside that set and only log it, so the set affects diagnostics but never the parsed
 * result. Matching, the token advance and the later comparison all come from the string condition
 * it extends, whose Value compares by exact string equality.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.util.tokens.TokenStream;

import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Unmodifiable;
import org.jspecify.annotations.NonNull;

class EnumPlatformCondition extends StringPlatformCondition {

    /** The possible values for this condition. Should not be modified. */
    public final @NonNull @Unmodifiable Set<String> possibleValues;

    public EnumPlatformCondition(@NonNull String name,
            @NonNull @Unmodifiable Set<String> possibleValues) {
        super(name);
        Preconditions.checkNotNull(possibleValues);
        // An empty set is rejected with IllegalArgumentException, because then every value would
        // be reported as unexpected.
        Preconditions.checkArgument(!possibleValues.isEmpty());
        this.possibleValues = possibleValues;
    }

    @Override
    public @NonNull EnumPlatformCondition copyWithName(@NonNull String newName) {
        // The copy shares the same set instance, which is one reason the set must not be modified.
        return new EnumPlatformCondition(newName, possibleValues);
    }

    @Override
    public @NonNull PlatformConditionParseResult parse(@NonNull TokenStream tokenStream)
            throws ParseException {
        // Reuses the string condition's matching of name(identifier); this method itself moves the
        // stream only after the value has been read and checked.
        StringParseResult stringParseResult = parseAsStringValue(tokenStream);

        String value = stringParseResult.valueToken().getText();
        if (!possibleValues.contains(value)) {
            // TODO: We may want to check how strict we are interpreting this
            LOGGER.debug(
                    "Swift platform condition '{}': Unexpected value '{}' at '{}:{}'",
                    name, value, stringParseResult.valueToken().getOriginId(),
                    stringParseResult.valueToken().getLineNumber() + 1);
        }
        // The count covers the name and the whole parenthesised part, e.g. os(iOS) gives 4 tokens.
        tokenStream.advancePosition(stringParseResult.tokenCount());

        // An unexpected value still yields a normal Value, so it simply never equals any
        // configured string it differs from.
        return new PlatformConditionParseResult(this, new Value(value));
    }

    @Override
    public @NonNull Object parseConfig(@NonNull String configValue)
            throws ParseException {
        // Only an empty configuration value is fatal here.
        if (StringUtils.isEmpty(configValue)) {
            throw new ParseException("Empty configuration value");
        }
        if (!possibleValues.contains(configValue)) {
            // TODO: We may want to check how strict we are interpreting this
            LOGGER.warn(
                    "Swift platform condition '{}': Unknown value '{}' in configuration, expected one of {}.",
                    name, configValue, possibleValuesAsString()
            );
        }
        // An unknown configured value is returned unchanged after the warning, like a known one.
        return configValue;
    }

    @Override
    public String toString() {
        return "EnumPlatformCondition{" +
                "name='" + name + '\'' +
                ", possibleValues=" + possibleValuesAsString() +
                '}';
    }

    private String possibleValuesAsString() {
        // Sorting keeps messages stable regardless of set order, e.g. {macOS, iOS} prints as [iOS,
        // macOS].
        return possibleValues.stream().sorted()
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
