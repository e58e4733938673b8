package eu.galriro.check.framework.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.clike.CLikeCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Finds Java specific method calls and method call sequences
 *
 */
class JavaMethodCallFinder {

	/**
	 * Pattern to match occurrences of {@code getInstance()} and of {@code INSTANCE} fields.
	 */
	private static final TokenPattern GET_INSTANCE_PATTERN = TokenPattern.of()
			/* The pattern has to check for INSTANCE too since the constant naming is usually done in all caps */
			.sequence(ETokenType.IDENTIFIER.and(ITokenMatcher.matchesRegex("getInstance|INSTANCE|Instance"))).group(1);

	/**
	 * Pattern to match standard constructor calls such as
	 * {@code new Something(...)} or {@code new <ID>. ... .<ID>.Something(...)}.<br>
	 * <br>
	 * 
	 * Another pattern that is matched by this pattern is the creation of anonymous
	 * or local classes as parameter in method calls<br>
	 * <br>
	 * 
	 * Example code: <br>
	 * {@code
	 * <pre>
	 * void foo() {
	 * 		objects.myMethod(new Object(...) { }, ...);
	 * }
	 * </pre>
	 * }
	 * 
	 */
	private static final TokenPattern STANDARD_CONSTRUCTOR_PATTERN = TokenPattern.of().sequence(ETokenType.NEW).group(0)
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
			.sequence(ETokenType.LPAREN).group(1);

	/**
	 * Pattern to match {@code Type::new} style.
	 */
	private static final TokenPattern LAMBDA_CONSTRUCTOR_PATTERN = TokenPattern.of().anyToken().group(0)
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER)
			.sequence(ETokenType.DOUBLE_COLON).group(1).sequence(ETokenType.NEW);

	/**
	 * <p>
	 * Recognizes constructor calls, including those which are not explicit via the
	 * {@code new Constructor()} statement, e.g. {@code Constructor::new}.
	 * </p>
	 * <p>
	 * Note that shadowing of namespaces in assignment is not considered here.
	 * </p>
	 * 
	 * @param statementsOrAttributes statements or attributes in which the calls
	 *                               are searched
	 * @param typeResolver           the import sensitive type resolver
	 * @param matcher                the matcher describing the target types
	 * @return list of constructor calls matching the specified target types
	 */
	static List<JavaMethodCallMatcher.MethodCall> findConstructorCalls(List<ShallowEntity> statementsOrAttributes,
			JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher matcher) {
		List<JavaMethodCallMatcher.MethodCall> methodCalls = new ArrayList<>();
		for (ShallowEntity statement : statementsOrAttributes) {
			// The two patterns are run separately, so their matches may overlap each other. Group
			// 0 to group 1 exclusive is the type name without "new", "(" or "::".
			List<TokenPatternMatch> matchesForPatterns = new ArrayList<>(Stream.concat(
					STANDARD_CONSTRUCTOR_PATTERN.findNonOverlappingMatches(statement.ownStartTokens()).stream(),
					LAMBDA_CONSTRUCTOR_PATTERN.findNonOverlappingMatches(statement.ownStartTokens()).stream())
					.toList());

			for (TokenPatternMatch constructorMatch : matchesForPatterns) {
				extractConstructorCall(typeResolver, matcher, statement,
						constructorMatch.tokensBetweenGroupsExclusive(0, 1)).ifPresent(methodCalls::add);
			}

			// Singleton getInstance or INSTANCE accesses count as constructor calls only when the
			// matcher asks for them.
			if (matcher.isGetInstanceCallsIncluded()) {
				findGetInstanceCalls(typeResolver, matcher, statement, methodCalls);
			}

		}

		return methodCalls;
	}

	/**
	 * Finds calls to singleton constructors with {@code getInstance}
	 */
	private static void findGetInstanceCalls(JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher matcher, ShallowEntity statement, List<JavaMethodCallMatcher.MethodCall> methodCalls) {
		for (TokenPatternMatch getInstanceMatch : GET_INSTANCE_PATTERN
				.findNonOverlappingMatches(statement.ownStartTokens())) {
			IToken getInstanceCall = getInstanceMatch.groupTokens(1).getLast();
			// The tokens are reversed so the walk runs backwards: dropWhile discards everything
			// after getInstance, skip(2) drops the getInstance token and the dot before it, and
			// takeWhile stops at the first token that is neither a dot nor an identifier. For
			// example, "x = a.b.C.getInstance(" yields "a.b.C".
			List<IToken> callTokens = statement.ownStartTokens().reversed().stream()
					/*
					 * Walk backwards from the getInstance token, skip it and the preceding dot, and
					 * collect the qualified type name in front of it.
					 */
					.dropWhile(token -> token.getOffset() > getInstanceCall.getOffset()).skip(2)
					.takeWhile(token -> token.getType() == ETokenType.DOT || token.getType() == ETokenType.IDENTIFIER)
					.toList().reversed();
			// An empty result, as for a getInstance call without a qualifier, is rejected in
			// extractConstructorCall.
			extractConstructorCall(typeResolver, matcher, statement, callTokens).ifPresent(methodCalls::add);
		}
	}

	/**
	 * Tries to return a {@link JavaMethodCallMatcher.MethodCall} object for the
	 * constructor call if it fulfills the constructor requirements
	 */
	private static Optional<JavaMethodCallMatcher.MethodCall> extractConstructorCall(
			JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher matcher, ShallowEntity statement,
			List<IToken> callTokens) {
		if (callTokens.isEmpty()) {
			return Optional.empty();
		}
		String constructorName = TokenStreamTextUtils.concatTokenTexts(callTokens);
		IToken callToken = callTokens.getLast();
		String fullType = typeResolver.getFullyQualifiedTypeName(callToken.getText());

		// A call is accepted when the resolved full name, the name as written, or a type reached
		// only through a wildcard import matches one of the target types.
		if (!matcher.getFullTypeNames().contains(fullType) && !matcher.getFullTypeNames().contains(constructorName)
				&& !hasStarImportMatch(typeResolver, matcher, callToken.getText())) {
			return Optional.empty();
		}

		// Arguments are read from the last token of the type name, so any qualifier before it is
		// ignored.
		List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statement, callToken.getOffset());
		if (!matcher.getParameterPredicates().stream()
				.allMatch(parameterCondition -> parameterCondition.test(parameters))) {
			return Optional.empty();
		}

		return Optional.of(new JavaMethodCallMatcher.MethodCall(statement, callToken, parameters, matcher.getTag()));
	}

	private static boolean hasStarImportMatch(JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher matcher, String constructorText) {
		// it matched one of the wildcard imports
		Set<String> starImports = typeResolver.getWildcardImports();
		if (starImports.isEmpty()) {
			return false;
		}

		// Keeps only the target types whose package is imported with a wildcard; the final
		// comparison uses only the simple name.
		Set<String> fullTargetTypesWithStarImport = matcher.getFullTypeNames().stream()
				.filter(fullTargetType -> starImports.contains(StringUtils.removeLastPart(fullTargetType, '.')))
				.collect(Collectors.toSet());

		return fullTargetTypesWithStarImport.stream()
				.map(fullNamespace -> StringUtils.getLastPart(fullNamespace, '.')).collect(Collectors.toSet())
				.contains(constructorText);
	}

	/**
	 * Finds all calls to types that are <strong>not</strong> constructor calls.
	 */
	static List<JavaMethodCallMatcher.MethodCall> findCallsOnType(List<ShallowEntity> statementsOrAttributes,
			JavaImportSensitiveTypeResolver typeResolver, ITypeResolution typeResolution,
			JavaMethodCallMatcher methodMatcher) {
		List<JavaMethodCallMatcher.MethodCall> methodCalls = new ArrayList<>();

		for (ShallowEntity statementOrAttribute : statementsOrAttributes) {
			List<IToken> tokens = statementOrAttribute.ownStartTokens();

			List<PotentialMatch> potentialMatches = collectCallsOnVariables(methodMatcher, tokens);
			// Appends to the same list, so calls on newly created objects go through the same
			// checks as calls on variables.
			collectCallsWithNewKeyword(tokens, potentialMatches);

			// Calls of statically imported methods do not need the type check below and are added
			// directly.
			List<JavaMethodCallMatcher.MethodCall> staticCalls = collectCallsOfStaticallyImportedMethods(
					statementOrAttribute, tokens, typeResolver, methodMatcher);
			methodCalls.addAll(staticCalls);

			ScopedTypeLookup lookup = typeResolution.getTypeLookup(statementOrAttribute);
			for (PotentialMatch candidate : potentialMatches) {
				// "new a.B(x).m(" is collected by both collectors above and is reported once.
				findMethodCall(typeResolver, methodMatcher, statementOrAttribute, candidate, lookup)
						.filter(call -> !methodCalls.contains(call)).ifPresent(methodCalls::add);
			}
		}

		return methodCalls;
	}

	/**
	 * Returns a method call object if the call matches specified conditions.
	 */
	private static Optional<JavaMethodCallMatcher.MethodCall> findMethodCall(
			JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher methodMatcher,
			ShallowEntity statementOrAttribute, PotentialMatch candidate, ScopedTypeLookup lookup) {
		IToken tokenWithCalledMethodName = candidate.callStartingWithMethodName.getFirst();
		// For methods known to return their own type, such as builder steps, the first target
		// method later in the chain is checked instead. If there is none, no call is reported.
		if (methodMatcher.getKnownMethodReturningSameType().contains(tokenWithCalledMethodName.getText())) {
			Optional<IToken> methodCallLaterInTokenStream = candidate.callStartingWithMethodName.stream()
					.filter(token -> token.getType().isIdentifier() && methodMatcher.isTargetMethod(token.getText()))
					.findFirst();
			if (methodCallLaterInTokenStream.isEmpty()) {
				return Optional.empty();
			} else {
				tokenWithCalledMethodName = methodCallLaterInTokenStream.get();
				// The receiver checks below then see the target method's name too.
				List<IToken> call = candidate.callStartingWithMethodName;
				candidate = new PotentialMatch(call.subList(call.indexOf(tokenWithCalledMethodName), call.size()),
						candidate.tokensUntilMethodCall);
			}
		}

		if (!(methodMatcher.isTargetMethod(tokenWithCalledMethodName.getText()))) {
			return Optional.empty();
		}

		List<List<IToken>> parameters = CLikeCheckUtils.getMethodArguments(statementOrAttribute,
				tokenWithCalledMethodName.getOffset());

		if (!methodMatcher.getParameterPredicates().stream()
				.allMatch(parameterCondition -> parameterCondition.test(parameters))) {
			return Optional.empty();
		}

		if (methodInvocationHasRightType(typeResolver, methodMatcher, candidate, lookup)) {
			return Optional.of(new JavaMethodCallMatcher.MethodCall(statementOrAttribute,
					tokenWithCalledMethodName, parameters, methodMatcher.getTag()));
		}
		return Optional.empty();
	}

	/**
	 * Fills result with all potential method calls on objects created with the
	 * {@code new} keyword
	 */
	private static void collectCallsWithNewKeyword(List<IToken> tokens, List<PotentialMatch> result) {
		for (Integer indexOfNewKeyword : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.NEW,
				ETokenType.IDENTIFIER, ETokenType.DOT)) {
			// firstTokenMatching returns -1 when no parenthesis follows, which makes the offset
			// negative and skips the match.
			int offsetToLeftConstructorBrace = TokenStreamUtils.firstTokenMatching(tokens, indexOfNewKeyword, ETokenType.LPAREN)
					- indexOfNewKeyword;
			if (offsetToLeftConstructorBrace < 0) {
				continue;
			}
			List<IToken> constructorTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens,
					indexOfNewKeyword + offsetToLeftConstructorBrace, ETokenType.LPAREN, ETokenType.RPAREN);
			// The +2 accounts for the opening and closing parentheses around the constructor
			// arguments, so the index points just past ")".
			int afterConstructorIndex =
					indexOfNewKeyword + offsetToLeftConstructorBrace + constructorTokens.size() + 2;

			if (TokenStreamUtils.hasTokenTypeSequence(tokens, afterConstructorIndex,
					ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
				// Skips the dot so that the sublist starts with the method name, as
				// PotentialMatch.methodName requires.
				int methodCallIndex = afterConstructorIndex + 1;
				List<IToken> callStartingWithMethodName = tokens.subList(methodCallIndex, tokens.size());
				// The receiver is the type name only, without "new" and the arguments, so the type
				// checks see for example "a.B" for "new a.B(x).m(".
				List<IToken> tokensUntilMethodCall =
						tokens.subList(indexOfNewKeyword + 1, indexOfNewKeyword + offsetToLeftConstructorBrace);
				result.add(new PotentialMatch(callStartingWithMethodName, tokensUntilMethodCall));
			}
		}
	}

	/**
	 * Checks in the static imports if any of the imports correspond to the usage of a static method and returns all the
	 * found matches
	 *
	 * @param statement
	 * 		the entire statement
	 * @param tokens
	 * 		The tokens in the statement
	 * @param typeResolver
	 * 		The type resolver
	 * @param methodMatcher
	 * 		The Java method call matcher
	 */
	private static List<JavaMethodCallMatcher.MethodCall> collectCallsOfStaticallyImportedMethods(ShallowEntity statement,
			List<IToken> tokens, JavaImportSensitiveTypeResolver typeResolver, JavaMethodCallMatcher methodMatcher) {

		List<Integer> callIndices =
				TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER, ETokenType.LPAREN);
		List<JavaMethodCallMatcher.MethodCall> staticCalls = new ArrayList<>();

		UnmodifiableSet<String> staticImports = typeResolver.getStaticImports();
		for (Integer tokenIndex : callIndices) {
			// A call preceded by a dot is qualified, so it cannot refer to a static import.
			if (!isPotentialCallOfStaticallyImportedMethod(tokens, tokenIndex)) {
				continue;
			}

			IToken methodCallToken = tokens.get(tokenIndex);

			if (!methodMatcher.isTargetMethod(methodCallToken.getText())) {
				continue;
			}

			// Every static import is tried, so the same call can be added more than once if
			// several imports match it.
			for (String staticImport : staticImports) {
				extractStaticallyImportedMethodCall(statement, methodMatcher, staticImport, methodCallToken)
						.ifPresent(staticCalls::add);
			}
		}
		return staticCalls;
	}

	/**
	 * Extracts a method call object from a call that imports a static method.
	 */
	private static Optional<JavaMethodCallMatcher.MethodCall> extractStaticallyImportedMethodCall(ShallowEntity statement,
			JavaMethodCallMatcher methodMatcher, String staticImport, IToken method) {
		for (String typeName : methodMatcher.getFullTypeNames()) {
			// The import must be exactly the target type, a dot and the method name, so wildcard
			// static imports such as "T.*" never match here.
			if (staticImport.equals(typeName + "." + method.getText())) {
				List<List<IToken>> parameters =
						CLikeCheckUtils.getMethodArguments(statement, method.getOffset());
				if (hasMatchingParameters(parameters, methodMatcher)) {
					return Optional.of(new JavaMethodCallMatcher.MethodCall(statement, method, parameters,
							methodMatcher.getTag()));
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Static imports do not allow dot based qualified access and thus a match cannot be preceded by a DOT token.
	 */
	private static boolean isPotentialCallOfStaticallyImportedMethod(List<IToken> tokens, int index) {
		if (index == 0) {
			return true;
		}
		return tokens.get(index - 1).getType() != ETokenType.DOT;
	}

	/**
	 * The call on any type (both chained method calls and calls of type variables or stored objects)
	 */
	private static List<PotentialMatch> collectCallsOnVariables(JavaMethodCallMatcher methodMatcher, List<IToken> tokens) {
		// call on variable in the form of .<IDENTIFIER>(
		return new ArrayList<>(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.DOT, ETokenType.IDENTIFIER,
				ETokenType.LPAREN).stream().map(tokenIndex -> {
			// The receiver is every token before the dot, so for "x = a.b.m(" it is "x = a.b".
			List<IToken> tokensUntilMethodCall = tokens.subList(0, Math.max(0, tokenIndex));
			// Starts after the dot, so the first token is the method name.
			List<IToken> tokensFromMethodName = tokens.subList(tokenIndex + 1, tokens.size());

			if (methodMatcher.isTargetMethod(tokensFromMethodName.getFirst().getText())) {
				return new PotentialMatch(tokensFromMethodName, tokensUntilMethodCall);
			}

			return null;
		}).filter(Objects::nonNull).toList());
	}

	/**
	 * Checks if the token stream before a method call fulfills the method matcher requirements.
	 */
	private static boolean methodInvocationHasRightType(JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher methodMatcher, PotentialMatch candidate, ScopedTypeLookup lookup) {
		// The first check that yields a value decides: hasCorrectName yields only false, isOfType
		// and hasFullyQualifiedType only true, isStaticallyImported and isChained either value,
		// and handlePotentialInnerClass is consulted only when all five yield nothing.
		return Optional.<Boolean>empty().or(() -> hasCorrectName(candidate, methodMatcher))
				.or(() -> isOfType(candidate, typeResolver, methodMatcher, lookup))
				.or(() -> hasFullyQualifiedType(candidate, methodMatcher))
				.or(() -> isStaticallyImported(candidate, typeResolver.getStaticImports(), methodMatcher))
				.or(() -> isChained(candidate, methodMatcher, typeResolver))
				.orElseGet(() -> handlePotentialInnerClass(typeResolver, methodMatcher,
						candidate.tokensUntilMethodCall));
	}

	private static Optional<Boolean> hasCorrectName(PotentialMatch candidate,
			JavaMethodCallMatcher methodMatcher) {
		// Yields false when the method name is not a target and nothing otherwise, so a target
		// name falls through to the type checks instead of being accepted here.
		return Optional.of(methodMatcher.isTargetMethod(candidate.methodName())).filter(b -> !b);
	}

	private static Optional<Boolean> isOfType(PotentialMatch candidate, JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher methodMatcher, ScopedTypeLookup lookup) {
		return typeResolver.isOfType(candidate.tokensUntilMethodCall(), methodMatcher.getFullTypeNames(), lookup,
						methodMatcher.getKnownMethodReturningSameType()).filter(b -> b);
	}

	private static Optional<Boolean> hasFullyQualifiedType(PotentialMatch candidate,
			JavaMethodCallMatcher methodMatcher) {
		// Only a receiver made solely of identifiers and dots can be a type name written in full,
		// such as "java.util.List".
		if (candidate.tokensUntilMethodCall().isEmpty() || !candidate.tokensUntilMethodCall.stream()
						.allMatch(token -> token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT)) {
			return Optional.empty();
		}
		String maybeTypeName = TokenStreamTextUtils.concatTokenTexts(candidate.tokensUntilMethodCall());
		if (methodMatcher.getFullTypeNames().contains(maybeTypeName)) {
			return Optional.of(true);
		} else {
			return Optional.empty();
		}
	}

	private static Optional<Boolean> isStaticallyImported(PotentialMatch candidate,
			Set<String> staticImports, JavaMethodCallMatcher methodMatcher) {
		// Only an unqualified call can refer to a statically imported method.
		if (!candidate.tokensUntilMethodCall().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(staticImports.stream().anyMatch(staticImport -> {
			// A static import is split at its last dot into type and member, for example "p.T.m"
			// gives type "p.T" and method "m".
			String importedType = StringUtils.removeLastPart(staticImport, '.');
			String importedMethod = StringUtils.getLastPart(staticImport, ".");
			return methodMatcher.getFullTypeNames().contains(importedType) && candidate.methodName().equals(importedMethod);
		}));
	}

	private static Optional<Boolean> isChained(PotentialMatch candidate, JavaMethodCallMatcher matcher,
			JavaImportSensitiveTypeResolver typeResolver) {
		// Skipped when chaining is allowed, and when the receiver has at least two tokens and its
		// second to last is a dot, as in a qualified receiver "a.b"; a single-token receiver is
		// always decided here.
		if (matcher.isChainingAllowed() || candidate.tokensUntilMethodCall().size() != 1
				&& candidate.tokensUntilMethodCall.get(candidate.tokensUntilMethodCall.size() - 2).getType() == ETokenType.DOT) {
			return Optional.empty();
		}
		// For example, with chaining not allowed, "foo().bar(" ends the receiver in a closing
		// parenthesis rather than an identifier, so the result is false and the call is rejected.
		return Optional
				.of(candidate.tokensUntilMethodCall.getLast().getType() == ETokenType.IDENTIFIER && matcher
						.getFullTypeNames().contains(typeResolver.getFullyQualifiedTypeName(candidate.tokensUntilMethodCall.getLast().getText())));
	}

	private static boolean handlePotentialInnerClass(JavaImportSensitiveTypeResolver typeResolver,
			JavaMethodCallMatcher methodMatcher, List<IToken> tokensUntilMethodCall) {
		// The receiver starts after the last token that cannot belong to it, such as the "x =" of
		// "x = Outer.Inner.m(" or an unclosed "(" before it.
		int receiverStart = tokensUntilMethodCall.size();
		for (int depth = 0; receiverStart > 0; receiverStart--) {
			ETokenType type = tokensUntilMethodCall.get(receiverStart - 1).getType();
			depth += type == ETokenType.RPAREN ? 1 : type == ETokenType.LPAREN ? -1 : 0;
			if (depth < 0 || depth == 0 && type != ETokenType.IDENTIFIER && type != ETokenType.DOT
					&& type != ETokenType.LPAREN) {
				break;
			}
		}
		tokensUntilMethodCall = tokensUntilMethodCall.subList(receiverStart, tokensUntilMethodCall.size());
		// Dots become "$" so that "Outer.Inner" reads as the binary name "Outer$Inner"; with
		// chaining not allowed, every receiver token is taken, not only identifiers and dots.
		String innerClassAwareType = StringUtils.stripSuffix(
						tokensUntilMethodCall.stream()
								.takeWhile(token -> !methodMatcher.isChainingAllowed() ||
										token.getType() == ETokenType.IDENTIFIER ||
										token.getType() == ETokenType.DOT)
						.map(token -> {
							if (token.getType() == ETokenType.DOT) {
								return "$";
							}
							return token.getText();

						}).collect(Collectors.joining()), "$");
		// The split limit of 2 keeps everything after the first "$" together, so "A$B$C" gives
		// parent "A" and nested part "B$C", and only the outermost name is resolved through the
		// imports.
		String[] typeParts = innerClassAwareType.split("\\$", 2);
		Set<String> fullTypeNames = methodMatcher.getFullTypeNames();
		if (fullTypeNames.contains(typeResolver.getFullyQualifiedTypeName(typeParts[0]))) {
			return true;
		}
		// Without a nested part, the receiver can only have matched as a plain type name, which
		// was already tried above.
		if (typeParts.length < 2) {
			return false;
		}

		String parentType = typeParts[0];
		return fullTypeNames.contains(typeResolver.getFullyQualifiedTypeName(parentType) + "$" + typeParts[1]);
	}

	private static boolean hasMatchingParameters(List<List<IToken>> parameters, JavaMethodCallMatcher methodMatcher) {
		return methodMatcher.getParameterPredicates().stream()
				.allMatch(parameterCondition -> parameterCondition.test(parameters));
	}

	private record PotentialMatch(List<IToken> callStartingWithMethodName, List<IToken> tokensUntilMethodCall) {

		public String methodName() {
			return callStartingWithMethodName.getFirst().getText();
		}
	}
}
