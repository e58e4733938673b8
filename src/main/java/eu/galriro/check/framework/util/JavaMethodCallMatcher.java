package eu.galriro.check.framework.util;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Matcher for Java method calls
 * </p>
 */
public class JavaMethodCallMatcher implements IMethodCallMatcher {

    /**
     * Full type names to restrict the search results to. Only those method calls
     * will be found where the type name of the entity name matches one of the
     * patterns in this set.
     */
    private final Set<String> fullTypeNames = new HashSet<>();

    /** Method names to search for. */
    private final Set<String> targetMethodNames = new HashSet<>();

    /**
     * Method names whose result is of the receiver's type. The finder reads them through
     * getKnownMethodReturningSameType when it follows calls on a tracked type.
     */
    private final Set<String> knownMethodReturningSameType = new HashSet<>();

    /**
     * Set only through constructors(boolean). It makes find also collect constructor calls, even
     * when no target method names are given.
     */
    private boolean findConstructors;
    private boolean getInstanceCallsIncluded;

    /**
     * Tag copied into every MethodCall this matcher finds, so callers can tell combined matchers
     * apart. It stays null unless withTag is called.
     */
    private @Nullable Object tag = null;

    /**
     * Only stored and exposed here. MethodCall.findChainedCalls does not check it.
     */
    private boolean chainingAllowed;

    /**
     * Predicates for the parameters of a method call. By default, this list is
     * empty, which means the parameters do not matter for this method call.
     */
    private final List<Predicate<List<List<IToken>>>> parameterPredicates = new ArrayList<>();

    /**
     * Instances come only from create(), so every configuration goes through the fluent
     * with-methods.
     */
    private JavaMethodCallMatcher() {
        // Use create instead
    }

    public static JavaMethodCallMatcher create() {
        return new JavaMethodCallMatcher();
    }


    /**
     * All configuration setters add to the existing sets. Repeated calls widen the search and
     * never replace earlier values.
     */
    public JavaMethodCallMatcher onTypes(Set<String> fullTypeNames) {
        this.fullTypeNames.addAll(fullTypeNames);
        return this;
    }

    public JavaMethodCallMatcher onTypes(String... fullTypeNames) {
        this.fullTypeNames.addAll(Arrays.asList(fullTypeNames));
        return this;
    }

    public JavaMethodCallMatcher withTargetMethodNames(Set<String> targetMethodNames) {
        this.targetMethodNames.addAll(targetMethodNames);
        return this;
    }

    public JavaMethodCallMatcher withTargetMethodNames(String... targetMethodNames) {
        return withTargetMethodNames(CollectionUtils.asHashSet(targetMethodNames));
    }

    /**
     * <p>
     * Include constructor calls (<code>new xyz(...)</code>).
     * </p>
     */
    public JavaMethodCallMatcher constructors() {
        return constructors(false);
    }

    /**
     * <p>
     * Include constructor calls (<code>new xyz(...)</code>) and <code>getInstance</code> calls.
     * </p>
     */
    public JavaMethodCallMatcher constructorsAndGetInstanceCalls() {
        return constructors(true);
    }

    /**
     * A later call of constructors() after constructorsAndGetInstanceCalls() turns getInstance
     * matching off again, because the flag is overwritten.
     */
    private JavaMethodCallMatcher constructors(boolean alsoLookForGetInstanceCalls) {
        findConstructors = true;
        this.getInstanceCallsIncluded = alsoLookForGetInstanceCalls;
        return this;
    }

    public JavaMethodCallMatcher withKnownMethodReturningSameType(String... knownMethodReturningSameType) {
        return withKnownMethodReturningSameType(CollectionUtils.asHashSet(knownMethodReturningSameType));
    }

    public JavaMethodCallMatcher withKnownMethodReturningSameType(Set<String> knownMethodReturningSameType) {
        this.knownMethodReturningSameType.addAll(knownMethodReturningSameType);
        return this;
    }

    /**
     * Exact count, e.g. 2 means min 2 and max 2. Each count call adds one more predicate, and the
     * limits are not replaced.
     */
    public JavaMethodCallMatcher withParameterCount(int parameterCount) {
        return withParameterCount(parameterCount, parameterCount);
    }

    /**
     * Parameters are passed as one token list per argument, so size() is the argument count.
     */
    public JavaMethodCallMatcher withParameterMinCount(int minParameterCount) {
        return withParameters(p -> p.size() >= minParameterCount);
    }

    public JavaMethodCallMatcher withParameterMaxCount(int maxParameterCount) {
        return withParameters(p -> p.size() <= maxParameterCount);
    }

    public JavaMethodCallMatcher withParameterCount(int minParameters, int maxParameters) {
        return withParameters(p -> p.size() >= minParameters && p.size() <= maxParameters);
    }

    public JavaMethodCallMatcher withTag(@Nullable Object tag) {
        this.tag = tag;
        return this;
    }

    public JavaMethodCallMatcher withChainingAllowed(boolean allowed) {
        this.chainingAllowed = allowed;
        return this;
    }

    public boolean isChainingAllowed() {
        return chainingAllowed;
    }

    @Override
    public List<MethodCall> find(ICheckContext checkContext,
            JavaImportSensitiveTypeResolver typeResolver) throws CheckException {
        // Both the root entity and the type resolution use the FILTERED view, so token positions
        // line up between them.
        return find(checkContext.getRootEntity(ECodeViewOption.FILTERED),
                checkContext.getTypeResolution(ECodeViewOption.FILTERED), typeResolver);
    }

    @Override
    public List<MethodCall> find(ShallowEntity root,
        ITypeResolution typeResolution,  JavaImportSensitiveTypeResolver typeResolver) {
        List<MethodCall> result = new ArrayList<>();

        List<ShallowEntity> statementsOrAttributes;
        // A statement root has no statement children to traverse, so it is searched directly.
        if (root.getType() == EShallowEntityType.STATEMENT) {
            // The root itself is the only statement to search
            statementsOrAttributes = List.of(root);
        } else {
            // Find all statements of methods or initializer and the attributes
            statementsOrAttributes = ShallowEntityTraversalUtils.listEntitiesOfTypes(root.getChildren(),
                Set.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
        }

        // With no target names the call finder is skipped entirely. Only constructor calls can
        // then be found, and the result is empty if constructors were not enabled either.
        if (!targetMethodNames.isEmpty()) {
            result.addAll(JavaMethodCallFinder.findCallsOnType(statementsOrAttributes, typeResolver, typeResolution, this));
        }
        if (findConstructors) {
            result.addAll(JavaMethodCallFinder.findConstructorCalls(statementsOrAttributes, typeResolver, this));
        }

        return result;
    }

    /**
     * @param parameterPredicate the filter predicate to be applied on the parameters
     * @return this matcher instance for chaining
     */
    public JavaMethodCallMatcher withParameters(Predicate<List<List<IToken>>> parameterPredicate) {
        // Predicates are accumulated, and the finder requires all of them.
        parameterPredicates.add(parameterPredicate);
        return this;
    }

    public Set<String> getKnownMethodReturningSameType() {
        return CollectionUtils.asUnmodifiable(knownMethodReturningSameType);
    }

    public boolean isTargetMethod(String methodName) {
        // Each target is tried as a literal name first and then as a regular expression over the
        // whole name. "get.*" therefore matches "getFoo", and a target holding invalid regex
        // syntax throws PatternSyntaxException unless it equals the name exactly.
        return targetMethodNames.stream().anyMatch(targetMethod -> methodName.equals(targetMethod) || methodName.matches(targetMethod));
    }

    public List<Predicate<List<List<IToken>>>> getParameterPredicates() {
        return CollectionUtils.asUnmodifiable(parameterPredicates);
    }

    public @Nullable Object getTag() {
        return tag;
    }

    public Set<String> getFullTypeNames() {
        return CollectionUtils.asUnmodifiable(fullTypeNames);
    }

    public boolean isGetInstanceCallsIncluded() {
        return this.getInstanceCallsIncluded;
    }


    /**
     * Information on a single relevant method call found by the JavaMethodCallMatcher.
     */
    public record MethodCall(ShallowEntity entity, IToken token, List<List<IToken>> parameters, @Nullable Object tag) {

        /**
         * Index of the group that captures the whole chain after the closing parenthesis.
         */
        private static final int CHAIN_TOKENS_GROUP_INDEX = 0;

        /**
         * The stream must begin with ')', meaning the end of the found call. The chain must then
         * run up to ';' or the end of the tokens, so a chain followed by another operator is not
         * matched.
         */
        private static final TokenPattern CHAINED_CALL_PATTERN = TokenPattern.of().beginningOfStream()
            // End of previous method call
            .sequence(ETokenType.RPAREN)
            // Repetition of chained calls: '.', name, '(', any number of tokens, ')'
            .repeated(TokenPattern.of()
                .sequence(ETokenType.DOT, ETokenType.IDENTIFIER)
                .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false))
            .group(CHAIN_TOKENS_GROUP_INDEX)
            // The chain ends at the end of the stream or at ';'
            .alternative(TokenPattern.of().endOfStream(), TokenPattern.of().sequence(ETokenType.SEMICOLON));

        /**
         * @return the name of the method that is called
         */
        public String methodName() {
            return token.getText();
        }

        /**
         * @return all method calls that are chained after this call.
         */
        public List<ChainedCall> findChainedCalls() {
            List<IToken> includedTokens = entity.includedTokens();

            IToken startTokenExclusive;
            // Without parameters, the token after the name is taken as the start, which assumes it
            // is '('. The stream then begins at ')' as the pattern needs. If the name is the last
            // included token, get throws IndexOutOfBoundsException.
            if(parameters.isEmpty()) {
                // Without parameters, start after the token following the method name
                int startTokenExclusiveIndex = includedTokens.indexOf(token) + 1;
                startTokenExclusive = includedTokens.get(startTokenExclusiveIndex);
            } else {
                // The last token of the last argument, so the next token is the call's ')'.
                startTokenExclusive = parameters.getLast().getLast();
            }

            // There can only be chained calls after the found call
            List<IToken> tokensAfterCall = includedTokens.stream().filter(
                token -> token.getOffset() > startTokenExclusive.getOffset()).toList();

            List<ChainedCall> chainedCalls = new ArrayList<>();
            // Use the token pattern to find all the chained calls until the statement ends
            for (TokenPatternMatch match : CHAINED_CALL_PATTERN.findNonOverlappingMatches(tokensAfterCall)) {
                // Split all following calls for cases like a.b.c()
                List<IToken> allChainTokens = match.groupTokens(CHAIN_TOKENS_GROUP_INDEX);
                // Splitting on '.' only at nesting depth zero keeps dots inside arguments
                // together. Because the group starts with '.', the first part is empty and is
                // skipped below.
                List<List<IToken>> methods = TokenStreamUtils.splitWithNesting(allChainTokens, ETokenType.DOT,
                    ETokenType.LPAREN, ETokenType.RPAREN);

                for (List<IToken> method : methods) {
                    if (method.isEmpty()) {
                        continue;
                    }

                    IToken callToken = method.getFirst();
                    // For example ".b(x).c()" yields "b" with parameter tokens for x, then "c".
                    List<IToken> parameterTokens = LanguageFeatureParser.JAVA.extractParameterTokens(method);
                    chainedCalls.add(new ChainedCall(callToken.getText(), callToken, parameterTokens));
                }
            }
            return chainedCalls;
        }
    }

    /**
     * Information on a chained call
     */
    public record ChainedCall (String methodName, IToken callToken, List<IToken> parameters) {

    }
}
