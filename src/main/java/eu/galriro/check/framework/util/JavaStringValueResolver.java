package eu.galriro.check.framework.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Maps variable names to string values.
 */
public class JavaStringValueResolver {

    /**
     * Capture groups: the field name right after "String", and all tokens of the initializer.
     */
    private static final int NAME_GROUP_INDEX = 0;
    private static final int INITIALIZER_GROUP_INDEX = 1;

    /**
     * Needs "final" before the type "String". Generic or array String types still match because of
     * skipTo, but they lead to a wrong name capture or an unresolvable value.
     */
    private static final TokenPattern FINAL_STRING_PATTERN = TokenPattern.of()
        .sequence(ETokenType.FINAL)
        .skipTo(ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("String")))
        .sequence(ETokenType.IDENTIFIER)
        .group(NAME_GROUP_INDEX)
        .sequence(ETokenType.EQ)
        .skipUntil(ETokenType.SEMICOLON)
        .group(INITIALIZER_GROUP_INDEX);

    /** Storage for the actual mapping. */
    private final Map<String, String> stringToValueMap = new HashMap<>();

    /** Constructor. */
    public JavaStringValueResolver(ShallowEntity entity) {
        fillMapping(entity);
    }

    /** Fill <code>stringToValueMap</code> from the final String attributes in the given entity. */
    private void fillMapping(ShallowEntity entity) {
        // Only attributes found inside the given entity are mapped. Later attributes may reference
        // earlier ones because the map fills in source order.
        List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(entity.getChildren(),
            EShallowEntityType.ATTRIBUTE);

        for(ShallowEntity attribute : attributes) {
            // Only the start tokens are searched, so the initializer must lie in them.
            TokenPatternMatch match = FINAL_STRING_PATTERN.findFirstMatch(attribute.ownStartTokens());
            if(match == null) {
                continue;
            }

            String simpleName = match.groupTexts(NAME_GROUP_INDEX).getFirst();
            List<IToken> valueTokens = match.groupTokens(INITIALIZER_GROUP_INDEX);

            Optional<String> value = resolveStringExpression(valueTokens);
            // Unresolvable initializers leave no entry. A duplicate simple name from a nested
            // class overwrites the earlier value.
            value.ifPresent(s -> stringToValueMap.put(simpleName, s));
        }
    }

    /** Resolves the value for the given string expression if that value can be statically
     * resolved from the tracked expressions. For example
     * <pre>
     * "a" + "b" => ab
     * VAR1 + " && " + VAR2 => given two variables => VAR1_VALUE + " && " + VAR2_VALUE
     * VAR1 + "()" => given one variable => VAR1_VALUE + "()"
     * </pre>
     *
     * The string expression may contain method calls and similar expressions. In this case the
     * expression will return empty as those cannot be resolved.
     */
    public Optional<String> resolveStringExpression(List<IToken> stringExpression) {
        // Splits only on '+'. Any other operator makes a leaf longer than one token, and the whole
        // result becomes empty.
        List<List<IToken>> leafs = TokenStreamUtils.split(stringExpression, ETokenType.PLUS);
        if(leafs.size() == 1) {
            return resolveStringExpressionLeaf(leafs.getFirst());
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for(List<IToken> leaf : leafs) {
                Optional<String> string = resolveStringExpressionLeaf(leaf);
                if(string.isEmpty()) {
                    // One unresolved leaf makes the whole concatenation empty. A partial string is
                    // never returned.
                    return Optional.empty();
                }
                stringBuilder.append(string.get());
            }
            return Optional.of(stringBuilder.toString());
        }
    }

    /** Resolve the mapping for the string expression leaf */
    private Optional<String> resolveStringExpressionLeaf(List<IToken> stringExpression) {
        // Parentheses or method calls give leaves of several tokens, which are not resolved. An
        // empty leaf, such as from a leading '+', is also unresolved.
        if(stringExpression.size() == 1) {
            return resolveShortStringExpressionLeaf(stringExpression.getFirst());
        } else {
            return Optional.empty();
        }
    }

    /** Resolve the mapping for the given token. Only the string literal and the string matching
     * the identifier are returned.
     *
     * <p>
     *     For example: Given
     *     <code>
     *         private static final String ENCODE_URL_CHECK = "dataBaseName";
     *     </code>
     *     <code>ENCODE_URL_CHECK</code> will resolve to 'dataBaseName'.
     * </p>
     */
    private Optional<String> resolveShortStringExpressionLeaf(IToken token) {
        if(token.getType() == ETokenType.STRING_LITERAL) {
            // Escape sequences inside the literal are not unescaped. Only the surrounding quotes
            // are removed.
            return Optional.of(StringUtils.removeDoubleQuotes(token.getText()));
        } else if(token.getType() == ETokenType.IDENTIFIER) {
            // Lookup by simple name only. The qualified form "Foo.BAR" splits into several tokens
            // and is not resolved.
            String stringValue = stringToValueMap.get(token.getText());
            if (stringValue != null) {
                return Optional.of(stringValue);
            }
        }
        return Optional.empty();
    }
}
