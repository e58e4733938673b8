/*
 * Parses an import-style condition, written in source as name(A.B) or name(A.B, label: version)
 * and in configuration as "A.B" or "A.B, version". The source form becomes a Value with a module
 * name and an optional minimum version; the configuration form becomes a ConfigValue.
 * Value.evaluate compares the two: the module names must be equal, and when the source gives a
 * version, the configured version must be present and at least that version.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

class ImportPlatformCondition extends PlatformConditionBase {

    /** Parse pattern for the value, must be matched fully. */
    private static final TokenPattern VALUE_PARSE_PATTERN = new TokenPattern()
            .sequence(ETokenType.LPAREN)
            .sequence(new TokenPattern()
                    .sequence(ETokenType.IDENTIFIER)
                    .repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
            .group(0)
            .optional(new TokenPattern()
                    .sequence(ETokenType.COMMA, ETokenType.IDENTIFIER, ETokenType.COLON)
                    .skipUntil(ETokenType.RPAREN)
                    .group(1))
            .sequence(ETokenType.RPAREN);

    /**
     * Splits the config value into module name and version at the first comma. The
     * version part is kept as is and may contain further spaces.
     */
    private static final Pattern CONFIG_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");

    /** Valid characters for module names. */
    private static final Pattern VALID_MODULE_NAME_PATTERN = Pattern.compile("[\\w.]+", Pattern.UNICODE_CHARACTER_CLASS);

    public ImportPlatformCondition(@NonNull String name) {
        super(name);
    }

    @Override
    public @NonNull PlatformConditionBase copyWithName(
            @NonNull String newName) {
        return new ImportPlatformCondition(newName);
    }

    @Override
    public @NonNull PlatformConditionParseResult parse(@NonNull TokenStream tokenStream) throws ParseException {
        // Checks that the identifier equals this condition's name and yields the parenthesised
        // tokens together with the total token count.
        GenericParseResult genericParseResult = parseGeneric(tokenStream);

        // The whole parenthesised part must fit the pattern: group 0 is the dotted module path,
        // and the optional group 1 is whatever follows ", label:" up to the closing parenthesis.
        // So (A.B) has no group 1, and (A.B, version: 2.0) has one.
        TokenPatternMatch valueMatch = VALUE_PARSE_PATTERN.matchFully(genericParseResult.valueTokens());
        // Only the module group is required, because the version part is optional.
        verifyMatch(tokenStream, valueMatch, 0);

        // Use token texts directly, as the value can contain dots
        List<IToken> moduleNameTokens = valueMatch.groupTokens(0);
        String moduleName = TokenStreamTextUtils.concatTokenTexts(moduleNameTokens);

        Version version = null;
        if (valueMatch.hasGroup(1)) {
            // Quotes are removed, so a quoted and an unquoted version reach Version.parse in the
            // same form.
            String versionString = StringUtils.removeDoubleQuotes(TokenStreamTextUtils.concatTokenTexts(valueMatch.groupTokens(1)));
            // A version that is present but unparseable is an error rather than falling back to
            // "no version", which would match any configured version.
            version = Version.parse(versionString).orElseThrow(() ->
                    new ParseException("Version parse of '%s' failed at: %s".formatted(versionString, tokenStream.peekCurrent())));
        }

        // The stream is advanced only after every check has passed.
        tokenStream.advancePosition(genericParseResult.tokenCount());
        return new PlatformConditionParseResult(this, new Value(moduleName, version));
    }

    @Override
    public @NonNull Object parseConfig(@NonNull String configValue) throws ParseException {
        if (StringUtils.isEmpty(configValue)) {
            throw new ParseException("Empty configuration value");
        }

        // The limit of 2 splits at the first comma only, e.g. "A.B , 1.2" gives "A.B" and "1.2".
        // Whitespace around that comma is dropped, but leading whitespace before the module name
        // is kept and then fails the check below.
        String[] splitValue = CONFIG_SPLIT_PATTERN.split(configValue, 2);
        String moduleName = splitValue[0];
        // Allows only word characters (Unicode-aware) and dots, so "My-Mod" or " A" is rejected.
        if (!VALID_MODULE_NAME_PATTERN.matcher(moduleName).matches()) {
            throw new ParseException("Module name '%s' contains invalid characters".formatted(moduleName));
        }

        Version version = null;
        // Without a comma the module is configured with no version.
        if (splitValue.length > 1) {
            // Also does validation, just need to handle optionality
            String versionString = splitValue[1];
            version = Version.parse(versionString).orElseThrow(() -> new ParseException(
                    "Cannot parse version '%s' for module '%s' from configuration".formatted(versionString, moduleName)));
        }

        return new ConfigValue(moduleName, version);
    }

    @Override
    public String toString() {
        return "ImportPlatformCondition{" +
                "name='" + name + '\'' +
                '}';
    }

    /** As assigned at compile time. */
    static class Value implements IEvaluableConditionValue {

        private final String moduleName;

        private final @Nullable Version version;

        /**
         * Private, so instances are created only by parse in this class.
         */
        private Value(@NonNull String moduleName, @Nullable Version version) {
            this.moduleName = moduleName;
            this.version = version;
        }

        @Override
        public Optional<Boolean> evaluate(@NonNull Object configValue) {
            // Any other kind of configured value gives an empty result instead of true or false.
            if (configValue instanceof ConfigValue configModuleInfo) {

                if (!moduleName.equals(configModuleInfo.name())) {
                    return Optional.of(false);
                }

                // A source condition without a version matches any configured version of the same
                // module, including none.
                if (version == null) {
                    return Optional.of(true);
                }

                // Source asks for a minimum version but configuration gives none, so it does not
                // match; e.g. source (A, version: 2.0) against config "A" is false.
                if (configModuleInfo.version() == null) {
                    return Optional.of(false);
                }

                // Configured version must be at least the source version: config "A, 1.5" against
                // source 2.0 gives false, and "A, 2.0" gives true.
                return Optional.of(configModuleInfo.version().isGreaterOrEqual(version));
            }

            return Optional.empty();
        }

        @Override
        public String toString() {
            // Printed as module and version joined by a hyphen, or as the module alone.
            if (version != null) {
                return moduleName + "-" + version;
            } else {
                return moduleName;
            }
        }
    }

    /**
     * Built by parseConfig; the compact constructor rejects a null or blank module name.
     */
    record ConfigValue(@NonNull String name, @Nullable Version version) {

        ConfigValue {
            Preconditions.checkNotNull(name);
            Preconditions.checkArgument(!name.isBlank());
        }
    }
}
