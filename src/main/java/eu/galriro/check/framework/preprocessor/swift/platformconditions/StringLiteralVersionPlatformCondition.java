/*
 * Rejects version conditions whose argument is a single quoted string, such as name("4.2"), with a
 * ParseException that gives the source location and asks for the newer scheme. Any other argument
 * form is passed on unchanged to the version condition parsing it extends.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.framework.util.tokens.TokenStream;

import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Check for old string-literal-style version platform conditions,
 * where the version is represented as a string-literal and not in
 * the newer format.
 */
public class StringLiteralVersionPlatformCondition extends VersionPlatformCondition {

    /** Parse pattern for the value, must be matched fully. */
    private static final TokenPattern VALUE_PARSE_PATTERN = new TokenPattern()
            .sequence(ETokenType.LPAREN)
            .sequence(ETokenType.STRING_LITERAL)
            .group(0)
            .sequence(ETokenType.RPAREN);

    public StringLiteralVersionPlatformCondition(@NonNull String name) {
        super(name);
    }

    @Override
    public @NonNull StringLiteralVersionPlatformCondition copyWithName(
            @NonNull String newName) {
        return new StringLiteralVersionPlatformCondition(newName);
    }

    @Override
    public @NonNull PlatformConditionParseResult parse(@NonNull TokenStream tokenStream) throws ParseException {
        GenericParseResult genericParseResult = parseGeneric(tokenStream);

        // No verifyMatch here: a null or partial match is the normal case and means the newer
        // format.
        TokenPatternMatch valueMatch = VALUE_PARSE_PATTERN.matchFully(genericParseResult.valueTokens());

        // If we find this format, we make a fast-fail for now
        if (valueMatch != null && valueMatch.hasGroup(0)) {

            // The current token supplies the name and the location for the message; the line
            // number is printed one higher than getLineNumber returns.
            IToken nameToken = tokenStream.peekCurrent();
            // Quotes are stripped, so the message shows 4.2 rather than "4.2".
            String versionString = StringUtils.removeDoubleQuotes(valueMatch.groupTokens(0).get(0).getText());

            throw new ParseException(("String-literal-style version scheme for '%s' is not supported. " +
                    "Encountered value '%s' at '%s:%d'. " +
                    "Please migrate to the new version scheme.")
                    .formatted(nameToken.getText(), versionString, nameToken.getOriginId(), nameToken.getLineNumber() + 1));

        }

        // Nothing here advanced the stream, so the inherited parse starts again from the same
        // position.
        return super.parse(tokenStream);
    }

    @Override
    public String toString() {
        return "StringLiteralVersionPlatformCondition{" +
                "name='" + name + '\'' +
                '}';
    }
}
