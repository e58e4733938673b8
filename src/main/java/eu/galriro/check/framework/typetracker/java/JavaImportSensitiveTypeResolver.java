package eu.galriro.check.framework.typetracker.java;

import com.google.common.collect.Iterables;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Parses the import statements of a file that are used to determine type names. Also handles
 * checking if an expression is of a type, specifying for each variable in currently active
 * scopes what type it is of.
 */
public class JavaImportSensitiveTypeResolver {

	private final ImportInformation importInformation;

	private static final TokenPattern TYPE_REFERENCES_PATTERN = buildTypeReferencesPattern();

	private static TokenPattern buildTypeReferencesPattern() {
		var identifier = LanguageFeatureParser.JAVA.getValidIdentifierTokenTypes();
		// Group 0 captures the possibly qualified type name in each alternative; the alternatives
		// are tried in this order and matches must not overlap.
		var unqualifiedUsage	= TokenPattern.of().notPrecededBy(ETokenType.DOT)
								.sequence(identifier).group(0)
								.notFollowedBy(ETokenType.DOT);
		// For "new a.b.C(" the whole dotted name is the type, not just its first identifier.
		var constructorCall = TokenPattern.of().sequence(ETokenType.NEW)
								.sequence(identifier).group(0)
								.repeated(ETokenType.DOT, identifier).group(0);
        // In "a.b.m(" the last identifier is a method, so only "a.b" is captured as the type part.
        var qualifiedUsage     = TokenPattern.of().notPrecededBy(ETokenType.DOT)
								.sequence(identifier).group(0)
								.repeated(ETokenType.DOT, identifier).group(0)
								.sequence(ETokenType.DOT, identifier, ETokenType.LPAREN);
		var typeReference	= TokenPattern.of().notPrecededBy(ETokenType.DOT)
								.sequence(identifier).group(0)
								.repeated(ETokenType.DOT, identifier).group(0)
								.notFollowedBy(ETokenType.LPAREN);
		var classReference 	= TokenPattern.of().notPrecededBy(ETokenType.DOT)
								.sequence(identifier).group(0)
								.repeated(ETokenType.DOT, identifier).group(0)
								.sequence(ETokenType.CLASS);
		return TokenPattern.of().alternative(unqualifiedUsage,
											constructorCall,
											qualifiedUsage,
											typeReference,
											classReference);
	}

	/**
	 * Order matters: the first Accurate result ends resolution, so specific imports win over
	 * wildcard, module and fully qualified lookups.
	 */
	private static final List<TypeUsageResolver> RESOLVERS = List.of(
			new SpecificImportResolver(),
			new SamePackageImportResolver(),
			new WildcardImportResolver(),
			new ModuleImportResolver(),
			new FullyQualifiedUsageResolver());

	public JavaImportSensitiveTypeResolver(ShallowEntity root) {
		this.importInformation = new ImportInformation(root);
	}

	/**
	 * Returns the fully qualified type of the variable/parameter/field with the given name, if its type is known to
	 * the given lookup.
	 */
	public Optional<String> getFullyQualifiedTypeOfIdentifier(String identifier, ScopedTypeLookup lookup) {
		return Optional.ofNullable(lookup.getTypeInfo(identifier))
				.map(typedVariable -> getFullyQualifiedTypeName(typedVariable.getTypeNameWithoutGenericTypeParameter()));
	}

	/**
	 * Returns the fully qualified type name based on the import information, assuming simpleType to be simple.
	 *
	 * Returns simpleType unmodified, if there is no import for its type name.
	 */
	public String getFullyQualifiedTypeName(String simpleType) {
		// Only specific imports are consulted; wildcard-imported or same-package names come back
		// unchanged.
		return importInformation.getTypeImports().getOrDefault(simpleType, simpleType);
	}

	public UnmodifiableSet<String> getWildcardImports() {
		return importInformation.getWildcardImports();
	}

	/** Returns the information about which types could be used under the given name based on the imports. */
	public TypeUsageResolutionResult getPossibleFullyQualifiedTypeNames(@NonNull String typeName) {
		// Inaccurate and NotFound results are merged across resolvers; an Accurate result is
		// merged with what came before and returned at once.
		TypeUsageResolutionResult previous = new TypeUsageResolutionResult.NotFound();
		for (TypeUsageResolver resolver : RESOLVERS) {
			TypeUsageResolutionResult result = resolver.resolve(importInformation, typeName);
			switch (result) {
				case TypeUsageResolutionResult.NotFound notFound -> previous = previous.merge(notFound);
				case TypeUsageResolutionResult.Accurate accurate -> {
					return previous.merge(accurate);
				}
				case TypeUsageResolutionResult.Inaccurate inaccurate -> previous = previous.merge(inaccurate);
			}
		}
		return previous;
	}

	/**
	 * Checks if the type of the specified expression is of one of the specified fullyQualifiedTypeNames using
	 * {@link ITypeTracker}'s analysis capabilities.
	 */
	public Optional<Boolean> isOfType(List<IToken> tokens, Set<String> fullyQualifiedTypeNames, ScopedTypeLookup lookup) {
		return isOfType(tokens, fullyQualifiedTypeNames, lookup, Collections.emptySet());
	}

	/**
	 * Checks if the type of the specified expression is of one of the specified fullyQualifiedTypeNames using
	 * {@link ITypeTracker}'s analysis capabilities.
	 * <p>
	 * This overload additionally takes a set of method names whose calls are known to return one of the given types.
	 */
	public Optional<Boolean> isOfType(List<IToken> tokens, Set<String> fullyQualifiedTypeNames,
									  ScopedTypeLookup lookup, Set<String> methods) {
		// An empty expression has no type to inspect.
		if (tokens.isEmpty()) {
			return Optional.empty();
		}

		IToken last = Iterables.getLast(tokens);

		return switch (last.getType()) {
				case IDENTIFIER -> {
					// A variable unknown to the lookup gives empty rather than false.
					yield Optional.ofNullable(lookup.getTypeInfo(last.getText()))
					.map(typedVariable -> typeIsOf(typedVariable.getTypeNameWithoutGenericTypeParameter(),
							fullyQualifiedTypeNames));
				}
				case RPAREN -> callReturnsType(tokens, fullyQualifiedTypeNames, methods);
				default -> Optional.empty();
			};
	}

	/**
	 * Whether the tokens preceding the last RPAREN token constitute an instantiation expression or a method call.
	 * Only supports simple cases:
	 * 'new ClassName(), new ClassName<Generics>()'
	 * functionName()
     * 'ClassName.methodName()
	 */
	private Optional<Boolean> callReturnsType(List<IToken> tokens, Set<String> fullyQualifiedTypeNames, Set<String> methods) {
		// Starts at size - 2 because the last token is the closing parenthesis itself.
		int indexMatchingLparen = TokenStreamUtils.findMatchingOpeningToken(tokens, tokens.size() - 2,
				ETokenType.LPAREN, ETokenType.RPAREN);
		CCSMAssert.isFalse(indexMatchingLparen == -1, "tokens must include the opening parenthesis");

		// An opening parenthesis at index 0 means a parenthesised expression with nothing before
		// it, so no call or constructor can be recognised.
		if (indexMatchingLparen == 0) {
			return Optional.empty();
		}

		Optional<Boolean> constructor = checkConstructor(tokens, fullyQualifiedTypeNames, indexMatchingLparen);
		if (constructor.isPresent()) {
			return constructor;
		}

		// call to one of the given methods, which are known to return a matching type
		if (tokens.get(indexMatchingLparen - 1).getType() == ETokenType.IDENTIFIER
				&& methods.contains(tokens.get(indexMatchingLparen - 1).getText())) {
			return Optional.of(true);
		}
		return Optional.empty();
	}

	/**
	 * 'new Alpha<Beta>()'
	 */
	private Optional<Boolean> checkConstructor(List<IToken> tokens, Set<String> fullyQualifiedTypeNames,
											   int indexMatchingLparen) {
		int qSequenceEndNonInclusive = indexMatchingLparen;
		// For "new Alpha<Beta>()" the generic arguments are skipped so the type name ends before
		// '<'.
		if (indexMatchingLparen - 2 >= 0 && tokens.get(indexMatchingLparen - 1).getType() == ETokenType.GT) {
			qSequenceEndNonInclusive = TokenStreamUtils.findMatchingOpeningToken(tokens, indexMatchingLparen - 2,
					ETokenType.LT, ETokenType.GT);
			CCSMAssert.isFalse(qSequenceEndNonInclusive == -1, "tokens must include opening generics delimiter");
		}

		// Walks backwards over alternating identifiers and dots to collect a qualified name such
		// as "java.util.ArrayList".
		int qSequenceStart = TokenStreamUtils.firstTokenOfAlternatingTypes(tokens, qSequenceEndNonInclusive - 1,
				ETokenType.IDENTIFIER, ETokenType.DOT);

		if (qSequenceStart != -1) {
			String qSequence = TokenStreamTextUtils.concatTokenTexts(tokens.subList(qSequenceStart,
					qSequenceEndNonInclusive));

			// Only a preceding NEW makes it a constructor; "a.b()" without it falls through to the
			// method-name check.
			if (qSequenceStart - 1 >= 0 && tokens.get(qSequenceStart - 1).getType() == ETokenType.NEW) {
				return Optional.of(typeIsOf(qSequence, fullyQualifiedTypeNames));
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns whether the type name {@code type} (which may not contain generic type parameters) is any of the
	 * fully qualified types given in {@code fullyQualifiedTypeNames}.
	 * <p>
	 * If you need to do single identifier analysis, use {@link #getFullyQualifiedTypeOfIdentifier(String, ScopedTypeLookup)}
	 * to resolve the identifier to a type.
	 */
	public boolean typeIsOf(String type, Set<String> fullyQualifiedTypeNames) {
		if (fullyQualifiedTypeNames.contains(type)) {
			return true;
		}

		// A qualified name that did not match exactly cannot match through imports.
		if (type.contains(".")) {
			return false;
		}

		// A specific import decides alone; wildcard imports are not tried when one exists.
		String fullTypeName = importInformation.getTypeImports().get(type);
		if (fullTypeName != null) {
			return fullyQualifiedTypeNames.contains(fullTypeName);
		}

		// try wildcard imports
		return fullyQualifiedTypeNames.stream()
				.filter(fqType -> fqType.endsWith("." + type))
				.anyMatch(this::isWildcardImported);
	}

	/**
	 * Determines whether the specified fullyQualifiedName is imported, either by direct import or by wildcard.
	 *
	 * @param fullyQualifiedName Has to be fully qualified, so must contain a dot.
	 */
	public boolean isImported(String fullyQualifiedName) {
		String simpleName = StringUtils.getLastPart(fullyQualifiedName, '.');
		// A specific import of the same simple name shadows wildcard imports, so a different
		// mapping yields false.
		if (importInformation.getTypeImports().containsKey(simpleName)) {
			return importInformation.getTypeImports().get(simpleName).equals(fullyQualifiedName);
		}

		return isWildcardImported(fullyQualifiedName);
	}

	private boolean isWildcardImported(String fullyQualifiedName) {
		return importInformation.getWildcardImports().contains(StringUtils.removeLastPart(fullyQualifiedName, '.'));
	}

	public UnmodifiableSet<String> getStaticImports() {
		return importInformation.getStaticImports();
	}

	/** Returns the simple type names of all specific imports in this file. */
	public UnmodifiableSet<String> getSpecificImports() {
		return importInformation.getTypeImports().keySet();
	}

	/**
	 * Returns all maximal, distinct type usages (e.g., {@code Optional<Runnable>} and {@code Class<?>} will return
	 * Optional and Class) inside an entity along with their inferred type.
	 */
	public Stream<TypeUsageResolutionResult> getReferencedTypes(ShallowEntity entity) {
		// distinct() ensures each name is resolved only once per entity.
		return TYPE_REFERENCES_PATTERN.findNonOverlappingMatches(entity.includedTokens()).stream()
						.map(match -> match.groupString(0))
						.distinct()
						.map(this::getPossibleFullyQualifiedTypeNames);
	}

}
