package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenStream;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Unmodifiable;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Central entry point and registry for Swift platform conditions.
 * <p>
 * Encapsulates the set of known/supported {@link PlatformConditionBase}
 * implementations that can be used in Swift {@code #if} directives.
 */
public class SwiftPlatformConditions {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Splits a config line at ":=" and drops the whitespace around it, e.g. "os := iOS" gives "os"
     * and "iOS". Whitespace at the start or end of the line is kept.
     */
    private static final Pattern CONFIG_ASSIGNMENT_SPLIT_PATTERN = Pattern.compile("\\s*:=\\s*");

    /**
     * Map.ofEntries throws at class initialisation if two entries share a name, so every condition
     * name may appear only once.
     */
    private static final @Unmodifiable Map<String, PlatformConditionBase> KNOWN_PLATFORM_CONDITIONS = Map.ofEntries(
            newEnumConditionEntry("os", "OSX", "macOS", "tvOS", "watchOS", "iOS", "visionOS", "xrOS", "Linux",
                    "FreeBSD", "OpenBSD", "Windows", "Android", "PS4", "Cygwin", "Haiku", "WASI", "none"),
            newEnumConditionEntry("arch", "arm", "arm64", "arm64_32", "i386", "x86_64", "powerpc", "powerpc64",
                    "powerpc64le", "s390x", "wasm32", "riscv64", "avr"),
            newEnumConditionEntry("targetEnvironment", "unspecified", "simulator", "macabi", "macCatalyst"),
            newEnumConditionEntry("_endian", "little", "big"),
            newEnumConditionEntry("_pointerBitWidth", "_16", "_32", "_64"),
            newEnumConditionEntry("_runtime", "_ObjC", "_Native", "_multithreaded"),
            newEnumConditionEntry(
                    // _ptrauth is used for pointer authentication for arm64e
                    "_ptrauth", "_none", "_arm64e"),
            newEnumConditionEntry("_hasAtomicBitWidth", "_8", "_16", "_32", "_64", "_128"),
            newImportConditionEntry("canImport"),
            newStringConditionEntry("hasAttribute"),
            newStringConditionEntry("hasFeature"),
            newVersionConditionEntry("compiler"),
            newVersionConditionEntry("swift"),
            // deprecated compiler version
            newStringLiteralVersionConditionEntry("_compiler_version")
    );

    @Contract("_, _ -> new")
    private static Map.@NonNull @Unmodifiable Entry<String, PlatformConditionBase> newEnumConditionEntry(
            @NonNull String name, String... possibleValues) {
        // Set.of throws on duplicate values, so each possible value may be listed only once per
        // condition.
        return Map.entry(name, new EnumPlatformCondition(name, Set.of(possibleValues)));
    }

    @Contract("_ -> new")
    private static Map.@NonNull @Unmodifiable Entry<String, PlatformConditionBase> newStringConditionEntry(
            @NonNull String name) {
        return Map.entry(name, new StringPlatformCondition(name));
    }

    @Contract("_ -> new")
    private static Map.@NonNull @Unmodifiable Entry<String, PlatformConditionBase> newVersionConditionEntry(
            @NonNull String name) {
        return Map.entry(name, new VersionPlatformCondition(name));
    }

    @Contract("_ -> new")
    private static Map.@NonNull @Unmodifiable Entry<String, PlatformConditionBase> newStringLiteralVersionConditionEntry(
            @NonNull String name) {
        return Map.entry(name, new StringLiteralVersionPlatformCondition(name));
    }

    @Contract("_ -> new")
    private static Map.@NonNull @Unmodifiable Entry<String, PlatformConditionBase> newImportConditionEntry(
            @NonNull String name) {
        return Map.entry(name, new ImportPlatformCondition(name));
    }


    @VisibleForTesting
    static @Nullable PlatformConditionBase getKnownPlatformCondition(@NonNull String name) {
        return KNOWN_PLATFORM_CONDITIONS.get(name);
    }

    @VisibleForTesting
    static @NonNull @Unmodifiable Collection<PlatformConditionBase> getAllKnownPlatformConditions() {
        return KNOWN_PLATFORM_CONDITIONS.values();
    }

    /**
     * Attempts to parse any known platform condition from the token stream.
     * <p>
     * If the stream currently doesn't look like a platform condition, returns
     * empty.
     * <p>
     * If the stream looks like a known platform condition, attempts to parse
     * it. Note that this can fail with a {@link ParseException}. Unknown
     * condition names are parsed with the fallback conditions.
     */
    public static Optional<PlatformConditionParseResult> parse(@NonNull TokenStream tokenStream)
            throws ParseException {
        // When this is empty, nothing further is read from the stream here.
        Optional<String> maybeIdentifierName = PlatformConditionBase.looksLikePlatformCondition(tokenStream);
        if (maybeIdentifierName.isEmpty()) {
            /*
             * Bail out of platform condition detection if it clearly isn't
             * one.
             */
            return Optional.empty();
        }
        String identifierName = maybeIdentifierName.get();

        /*
         * Parse known platform conditions
         */
        PlatformConditionBase condition = KNOWN_PLATFORM_CONDITIONS.get(identifierName);
        // A known name whose value fails to parse throws here. The fallbacks are never tried for
        // known names.
        if (condition != null) {
            return Optional.of(condition.parse(tokenStream));
        }

        /*
         * If the name is not known, try all fallback/default conditions
         */
        IToken startToken = tokenStream.peekCurrent();
        // The line is reported as getLineNumber() + 1, the same as in the exception below, so both
        // messages point at the same line.
        LOGGER.info(
                "Encountered unknown platform condition '{}' in '{}:{}'. "
                        + "Condition will still be evaluated if the format can be recognized.", identifierName,
                startToken.getOriginId(), startToken.getLineNumber() + 1);
        // The first fallback that parses wins, so order matters: a version is tried before a plain
        // string. copyWithName makes the result carry the real name instead of the placeholder.
        for (PlatformConditionBase fallbackCondition : FALLBACK_UNKNOWN_CONDITIONS) {
            try {
                return Optional.of(fallbackCondition.copyWithName(identifierName).parse(tokenStream));
            } catch (ParseException e) {
                // keep trying
            }
        }

        // Reached only if every fallback rejected the value.
        throw new ParseException(
                "Could not parse platform condition '%s' in '%s:%d'."
                        .formatted(identifierName, startToken.getOriginId(), startToken.getLineNumber() + 1));
    }

    /**
     * Parses the platform condition values from a configuration string, one
     * {@code name := value} pair per line.
     * <br>
     * Values of known condition names are converted according to the
     * corresponding platform condition structure; values of unknown names are
     * converted with the first fallback condition that accepts them. All
     * values given for a name are collected in a set.
     * <p>
     * For an empty {@code config} string, returns an empty map.
     *
     * @throws ParseException
     *             if the config string cannot be parsed or a condition value
     *             is not well-formed.
     */
    @Contract("_ -> new")
    public static @NonNull Map<String, Set<Object>> parseConfig(@Nullable String config) throws ParseException {
        // Null and empty input return an immutable empty map, while any other input returns a new
        // mutable HashMap.
        if (StringUtils.isEmpty(config)) {
            return Collections.emptyMap();
        }
        Map<String, Set<Object>> configMap = new HashMap<>();
        // Every line must hold one assignment. A blank line splits into a single part and is
        // rejected.
        for (String line : StringUtils.splitLines(config)) {
            parseConfigSingleLine(line, configMap);
        }
        return configMap;
    }

    private static void parseConfigSingleLine(@NonNull String line, @NonNull Map<String, Set<Object>> configMap)
            throws ParseException {
        // The limit of 3 makes a second ":=" produce a third part, so "a := b := c" is rejected
        // instead of keeping "b := c" as the value. A trailing empty value, as in "os :=", is kept
        // as a second part and caught by the emptiness check below.
        String[] split = CONFIG_ASSIGNMENT_SPLIT_PATTERN.split(line, 3);
        if (split.length != 2) {
            throw new ParseException("Cannot parse line in configuration: " + line);
        }

        String name = split[0];
        String value = split[1];

        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
            throw new ParseException("Cannot parse configuration with empty name or value: " + line);
        }

        // Known names never fall through to the fallback conditions. An invalid value for a known
        // name throws instead.
        if (parseConfigKnownCondition(configMap, name, value)) {
            return;
        }

        // parse potential unknown platform condition
        parseConfigUnknownCondition(configMap, value, name);
    }

    @SuppressWarnings("java:S1166")
    private static boolean parseConfigKnownCondition(@NonNull Map<String, Set<Object>> configMap, @NonNull String name,
            @NonNull String value)
            throws ParseException {
        PlatformConditionBase condition = KNOWN_PLATFORM_CONDITIONS.get(name);
        if (condition == null) {
            return false;
        }
        try {
            // Repeated lines for one name add to the same set. Values that are equal collapse,
            // e.g. versions "5.9" and "5.9.0".
            configMap.computeIfAbsent(name, k -> new HashSet<>()).add(condition.parseConfig(value));
            return true;
        } catch (ParseException e) {
            // The original exception is kept as the cause so the detailed reason is not lost.
            throw new ParseException("Cannot parse configuration value for '%s': '%s'. Unknown or invalid value format."
                    .formatted(name, value), e);
        }
    }

    private static void parseConfigUnknownCondition(@NonNull Map<String, Set<Object>> configMap, @NonNull String value,
            @NonNull String name) throws ParseException {
        LOGGER.warn(
                "Swift platform condition '{}' configured: Unknown platform condition with value '{}'. "
                        + "Condition will still be evaluated if the format can be recognized.", name, value);

        // Same order as in parse: a value such as "5.9" becomes a Version, and anything else is
        // tried as a string.
        for (PlatformConditionBase condition : FALLBACK_UNKNOWN_CONDITIONS) {
            try {
                configMap.computeIfAbsent(name, k -> new HashSet<>()).add(condition.parseConfig(value));
                return;
            } catch (ParseException e) {
                // keep trying
            }
        }

        throw new ParseException(
                "Cannot parse configuration value for '%s': '%s'. Unknown or invalid value format for unknown platform condition."
                        .formatted(name, value));
    }

    /**
     * The "DUMMY" names are only placeholders: parse replaces them through copyWithName. This list
     * is read only from methods, so declaring it after KNOWN_PLATFORM_CONDITIONS is fine.
     */
    private static final @Unmodifiable List<PlatformConditionBase> FALLBACK_UNKNOWN_CONDITIONS = List.of(
            new VersionPlatformCondition("DUMMY"), new StringPlatformCondition("DUMMY"));

}
