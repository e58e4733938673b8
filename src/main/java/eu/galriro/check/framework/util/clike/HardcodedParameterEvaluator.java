package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.SetMap;
import org.jspecify.annotations.Nullable;

/**
 * Utility to find out whether a given value is hardcoded.
 */
public class HardcodedParameterEvaluator {

	/**
	 * Methods on a value that do nothing to change or modify the value
	 */
	private static final Set<String> KNOWN_STRING_RELATED_METHODS = Set.of("getBytes", "toString", "toUpperCase",
			"toLowerCase", "substring", "trim", "concat", "replace", "charAt", "length", "hashCode", "equals",
			"compareTo", "String", "valueOf", "stripTrailing", "stripLeading", "stripIndent", "intern",
			"translateEscapes", "StandardCharsets", "UTF_8", "UTF_16", "ISO_8859_1", "US_ASCII", "toCharArray",
			"Base64", "encode", "TextCodec", "BASE64", "getEncoder", "defaultCharset", "Charset", "subSequence",
			"Locale", "ROOT", "replaceAll");

	/**
	 * Datatypes that are immutable by default
	 */
	private static final Set<String> IMMUTABLE_TYPES = Set.of("String", "int", "float", "double", "char", "long", "short",
			"byte");

	/** The statement that contains the evaluated expression */
	private final ShallowEntity statement;

	/** The tokens of the expression to check */
	private final List<IToken> expressionToCheck;

	/** The {@link ITypeResolution} used to get the types of identifiers */
	private final ITypeResolution typeResolution;

	/**
	 * When resolving multiple times within the same context, cache the fields per
	 * file by type name.
	 */
	private @Nullable SetMap<String, ShallowEntity> fieldsByTypeName = null;

	/**
	 * @param statement The statement that contains the expression to evaluate.
	 * @param expression The token stream to evaluate.
	 * @param typeResolution Allows resolving the types of identifiers.
	 */
	public HardcodedParameterEvaluator(ShallowEntity statement, List<IToken> expression,
			ITypeResolution typeResolution) {
		this.statement = statement;
		this.expressionToCheck = expression;
		this.typeResolution = typeResolution;
	}

	/**
	 * Returns whether this expression is a non-empty hardcoded value.
	 */
	public boolean isHardcodedExpression() {
		if (expressionToCheck.isEmpty()) {
			// Empty is counted as not hardcoded
			return false;
		}

		List<IToken> unknownIdentifiersInExpression = getUniqueIdentifiersWithoutStringMethods(expressionToCheck);
		if (unknownIdentifiersInExpression.isEmpty()) {
			return isHardcodedAndNotEmpty(expressionToCheck);
		}
		// Every remaining identifier must be hardcoded on its own for the expression to count as
		// hardcoded.
		return unknownIdentifiersInExpression.stream().allMatch(this::isHardcodedIdentifier);
	}

	private boolean isHardcodedIdentifier(IToken identifier) {
		ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(statement);

		List<VariableAssignment> valueAssignments = resolveLocalVariable(statement, identifier.getText());
		if (!valueAssignments.isEmpty()) {
			// Only the last assignment before the statement in source order decides; earlier
			// values are ignored.
			VariableAssignment mostRecentValue = valueAssignments.getLast();
			// A declaration entity of type METHOD marks a parameter, which is never hardcoded.
			if (mostRecentValue.variableDeclaration().getType() == EShallowEntityType.METHOD) {
				// assigned from method parameter
				return false;
			}
			if (isHardcodedAndNotEmpty(mostRecentValue.definition())
					&& !couldBeAlteredInPreviousMethodCall(identifier.getText(),
							typeLookup.getTypeInfo(identifier.getText()), mostRecentValue, statement)) {
				// Assignment from "literals only" or "hardcoded variable" (recursively) and not altered via method call
				return true;
			}
		}

		// The field lookup uses the identifier being checked.
		Optional<FieldDefinition> fieldDefinition = resolveFieldReferenceRecursive(statement, identifier.getText());
		if (fieldDefinition.isPresent() && LanguageFeatureParser.JAVA.isFinal(fieldDefinition.get().field())) {
			return isHardcodedAndNotEmpty(fieldDefinition.get().definition());
		}
		// Falls back to checking the full expression tokens when neither a usable local assignment
		// nor a final field is found.
		return isHardcodedAndNotEmpty(expressionToCheck);
	}

	/**
	 * Checks whether a variable may have been altered before use by being passed
	 * as an argument to an unknown method.
	 * Only works if statements are siblings (e.g. be inside the same
	 * local method context).
	 * 
	 * @param variableName The name of the variable.
	 * @param typeInfo The type information of the variable, if known.
	 * @param mostRecentAssignment The most recent assignment of the variable.
	 * @param untilStatement The statement to stop searching.
	 * @return Whether the variable could have been altered before the method call.
	 */
	private static boolean couldBeAlteredInPreviousMethodCall(String variableName, @Nullable TypedVariable typeInfo, VariableAssignment mostRecentAssignment, ShallowEntity untilStatement) {
		// Values of these types cannot be changed through a method argument, so no scan of later
		// statements is needed.
		if (typeInfo != null && IMMUTABLE_TYPES.contains(typeInfo.getTypeName())) {
			// not passed to method as parameter by reference
			return false;
		}

		ShallowEntity sibling = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(mostRecentAssignment.variableDeclaration);
		// Walks only later siblings of the declaring entity that start on an earlier line than the
		// checked statement; statements in nested blocks or in other methods are not inspected.
		while (sibling != null && sibling.getStartLine() < untilStatement.getStartLine()) {
			if (sibling.getType() != EShallowEntityType.STATEMENT) {
				sibling = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(sibling);
				continue;
			}
			// Only tokens after the first "=" are scanned, so the target of an assignment is not
			// mistaken for an argument.
			List<IToken> relevantTokens = new ArrayList<>(sibling.ownStartTokens());
			int eqIndex = CollectionUtils.indexOfFirstMatch(relevantTokens,
					token -> token.getType() == ETokenType.EQ);
			if (eqIndex > -1) {
				relevantTokens = relevantTokens.subList(eqIndex + 1, relevantTokens.size());
			}
			for (int i = 0; i < relevantTokens.size(); i++) {
				IToken token = relevantTokens.get(i);
				if (token.getText().equals(variableName)) {
					// A use counts as a method argument only when it has at least two tokens
					// before it, is not the last token, and is not followed by a dot. The token
					// two places back must not be a known string method, so in "foo.bar(x)" the
					// name "bar" decides the outcome.
					if (i > 1 && i < relevantTokens.size() - 1 && !KNOWN_STRING_RELATED_METHODS.contains(relevantTokens.get(i - 2).getText()) && relevantTokens.get(i + 1).getType() != ETokenType.DOT) {
						// token passed to method as argument and we don't know the method, so assume it was altered
						return true;
					}
				}
			}
			sibling = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(sibling);
		}

		return false;
	}

	/**
	 * Checks if a value definition is hardcoded and not empty or null
	 */
	private static boolean isHardcodedAndNotEmpty(List<IToken> definitionTokens) {
		if (definitionTokens.isEmpty()) {
			return false;
		}
		if (isEmptyOrNullLiteral(definitionTokens)) {
			return false;
		}
		// Tokens are joined with single spaces, so these strings match only these exact token
		// sequences.
		if (Set.of("new String ( )", "new char [ 0 ]", "new byte [ 0 ]")
				.contains(TokenStreamTextUtils.concatTokenTexts(definitionTokens, " "))) {
			return false;
		}
		// Wrapper type names are ignored so that e.g. "String.valueOf(1)"-style or "Integer"
		// tokens alone do not count as identifiers; any expression with no other identifier is
		// hardcoded.
		if (definitionTokens.stream()
				.filter(token -> !Set.of("Byte","String","Integer", "Float", "Double").contains(token.getText()))
				.noneMatch(token -> token.getType().isIdentifier())) {
			return true;
		}
		// A chain of string literals joined by "+" or "concat" is hardcoded.
		if (definitionTokens.stream()
				.allMatch(token -> token.getType() == ETokenType.STRING_LITERAL || token.getType() == ETokenType.PLUS || token.getText().equals("concat"))
			) {
			return true;
		}
		return getUniqueIdentifiersWithoutStringMethods(definitionTokens).isEmpty();
	}

	private static boolean isEmptyOrNullLiteral(List<IToken> definitionTokens) {
		if (definitionTokens.size() == 1 && ETokenType.NULL_LITERAL == definitionTokens.getFirst().getType()) {
			return true;
		}
		// A leading empty string literal counts as empty only when it stands alone or is followed
		// by a dot, so "\"\".concat(x)" is empty but "\"\" + x" is not.
		return definitionTokens.getFirst().getText().equals("\"\"") && (definitionTokens.size() == 1 || ETokenType.DOT.matches(definitionTokens.get(1)));
	}

	/**
	 * Given a use of the variable within a statement, finds its
	 * definitions in the surrounding context of the method.
	 * The definitions might be empty, if no unconditional assignment is found.
	 */
	private static List<VariableAssignment> resolveLocalVariable(ShallowEntity statement, String variableName) {
		Optional<Pair<ShallowEntity, Integer>> methodAndDepth = ShallowEntityTraversalUtils.findParentEntityAndCountDepth(statement, parent -> parent.getType() == EShallowEntityType.METHOD);
		if(methodAndDepth.isEmpty()) {
			// should never happen!
			return Collections.emptyList();
		}
		return resolveLocalVariableRecursive(statement, variableName, methodAndDepth.get().getFirst(), methodAndDepth.get().getSecond());
	}

	/**
	 * Given a use of the variable within a statement, finds its
	 * definitions in the surrounding context of the method.
	 * The definitions might be empty, if no unconditional assignment is found.
	 */
	private static List<VariableAssignment> resolveLocalVariableRecursive(ShallowEntity statement, String variableName, ShallowEntity method, int depthOfTargetLine) {
		List<AssignmentInfo> variableDeclarations = getVariableDeclarations(statement, variableName, method);

		if (variableDeclarations.isEmpty()) {
			// If we don't find an assignment in the method, check whether it's a parameter
			return LanguageFeatureParser.JAVA.getMethodArguments(method, 0).stream()
					.filter(argument -> argument.getLast().getText().equals(variableName))
					.map(argument -> new VariableAssignment(method, argument)).findFirst().map(List::of)
					.orElse(Collections.emptyList());
		}
		// A declaration nested deeper than the use sits in a conditional or inner block, so the
		// value at the use is unknown and no assignment is returned.
		if (variableDeclarations.stream()
				.anyMatch(assignment -> assignment.depthInsideMethod > depthOfTargetLine)) {
			// if the definition is deeper inside the method (= conditional) we don't know when/if the value is assigned
			return Collections.emptyList();
		}

		return variableDeclarations.stream().flatMap(declaration -> {
			List<IToken> definitionPart = TokenStreamUtils.tokensBetween(declaration.statement().ownStartTokens(),
					ETokenType.EQ, ETokenType.SEMICOLON);
			Optional<String> deferredVariable = getDeferredVariableFromDefinition(definitionPart);
			if (deferredVariable.isPresent()) {
				// The right-hand side names a single other variable, so its definitions are
				// resolved instead, as used at this declaration: any assignment of that variable
				// nested deeper than the declaration makes the result empty.
				return resolveLocalVariableRecursive(declaration.statement, deferredVariable.get(), method,
						declaration.depthInsideMethod()).stream();
			}
			return Stream.of(new VariableAssignment(declaration.statement(), definitionPart));
		}).toList();
	}

	/**
	 * Find all local declarations/assignment of a variable within a method
	 * before a certain statement.
	 *
	 * @param statement    Find declaration before this statement
	 * @param variableName The name of the variable to search for
	 * @param method       The method in which to search for the variable
	 * @return A list of statements and their depth inside the method where the
	 *         variable is assigned
	 */
	private static List<AssignmentInfo> getVariableDeclarations(ShallowEntity statement, String variableName, ShallowEntity method) {
		// Matches "name =" not preceded by a dot, so "obj.name = ..." does not count as an
		// assignment of the variable.
		TokenPattern declarationPattern = TokenPattern.of()
				.notPrecededBy(ETokenType.DOT) // ignore method calls & chaining
				.tokenText(variableName)
				.sequence(
						ETokenType.EQ).group(0);
		List<Pair<ShallowEntity, Integer>> childrenWithDepth = new ArrayList<>();
		// Only statements starting before the use are collected; the method itself is depth 0, so
		// its direct statements are depth 1.
		findChildrenWithDepth(method, 0, statement.getStartOffset(),
				childEntity -> childEntity.getType() == EShallowEntityType.STATEMENT,
				childrenWithDepth);
		return childrenWithDepth.stream()
				.map(statementBeforeUse -> new AssignmentInfo(statementBeforeUse.getFirst(), declarationPattern.findFirstMatch(statementBeforeUse.getFirst().ownStartTokens()), statementBeforeUse.getSecond()))
				.filter(assignmentInfo -> assignmentInfo.match() != null)
				.toList();
	}

	/**
	 * Recursive search for all children with depth that match the predicate and have a start offset
	 * that is smaller than the given maxOffset.
	 * The search does not consider children that start at or after maxOffset.
	 */
	private static void findChildrenWithDepth(ShallowEntity current, int depth, int maxOffset, Predicate<ShallowEntity> predicate, List<Pair<ShallowEntity, Integer>> result) {
		// Children are skipped as a whole once an entity starts at or after the limit, since
		// nested entities cannot start before their parent.
		if(current.getStartOffset() >= maxOffset) {
			return;
		}
		if(predicate.test(current)) {
			result.add(Pair.createPair(current, depth));
		}
		for (ShallowEntity child : current.getChildren()) {
			findChildrenWithDepth(child, depth + 1, maxOffset, predicate, result);
		}
	}

	/**
	 * If the definition part of a variable definition contains exactly one
	 * identifier apart from known string methods, return its name.
	 * Otherwise, return an empty optional.
	 * The caller has to resolve the deferred variable recursively.
	 */
	static Optional<String> getDeferredVariableFromDefinition(List<IToken> definitionPart) {
		if (definitionPart.isEmpty()) {
			return Optional.empty();
		}
		// A literal first token means the definition is not a plain reference to another variable,
		// even if identifiers follow.
		if (definitionPart.getFirst().getType().isLiteral()) {
			return Optional.empty();
		}
		if(definitionPart.size() == 1 && definitionPart.getFirst().getType() == ETokenType.IDENTIFIER) {
			return Optional.of(definitionPart.getFirst().getText());
		}
		List<IToken> identifiersInCleanedAssignment = getUniqueIdentifiersWithoutStringMethods(definitionPart);
		// Exactly one remaining identifier is treated as the source variable; zero or several give
		// no deferral.
		if (identifiersInCleanedAssignment.size() == 1) {
			return Optional.of(identifiersInCleanedAssignment.getFirst().getText());
		}
		return Optional.empty();
	}

	private static List<IToken> getUniqueIdentifiersWithoutStringMethods(List<IToken> definitionPart) {
		return definitionPart.stream()
				.filter(token -> !KNOWN_STRING_RELATED_METHODS.contains(token.getText()) )
				.filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.distinct()
				.collect(Collectors.toMap(IToken::getText, token -> token, (existing, replacement) -> existing))
				.values()
				.stream().toList();
	}

	private Optional<FieldDefinition> resolveFieldReferenceRecursive(ShallowEntity codeLocation, String fieldName) {
		Map<String, ShallowEntity> fieldDefinitionsByFieldName = getFieldDeclarationsOfSurroundingType(codeLocation);
		ShallowEntity fieldEntity = fieldDefinitionsByFieldName.get(fieldName);
		if (fieldEntity != null && LanguageFeatureParser.JAVA.isFinal(fieldEntity)) {
			List<IToken> fieldDefinitionTokens = LanguageFeatureParser.JAVA.getFieldDeclarationTokens(fieldEntity);
			Optional<String> deferredFieldValue = getDeferredVariableFromDefinition(
					fieldDefinitionTokens);
			// Stops recursion when a field refers to itself by name. Longer cycles between fields
			// are not detected.
			if (deferredFieldValue.isPresent() && !deferredFieldValue.get().equals(fieldName)) {
				return resolveFieldReferenceRecursive(codeLocation, deferredFieldValue.get());
			}
			return Optional.of(new FieldDefinition(fieldEntity, fieldDefinitionTokens));
		}
		return Optional.empty();
	}

	private Map<String, ShallowEntity> getFieldDeclarationsOfSurroundingType(ShallowEntity entity) {
		Optional<ShallowEntity> surroundingType = ShallowEntityTraversalUtils.findParentEntity(entity,
				parent -> parent.getType() == EShallowEntityType.TYPE);
		if (surroundingType.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, ShallowEntity> attributeByName = new HashMap<>();
		String typeName = surroundingType.get().getName();
		Set<ShallowEntity> attributes;
		// Cached attributes are reused per type name, so two types with the same simple name share
		// one entry.
		if (fieldsByTypeName != null && fieldsByTypeName.containsCollection(typeName)) {
			attributes = fieldsByTypeName.getCollectionOrEmpty(typeName);
		} else {
			attributes = new HashSet<>(ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(List.of(surroundingType.get()), EShallowEntityType.ATTRIBUTE));
		}
		for (ShallowEntity attribute : attributes) {
			attributeByName.put(attribute.getName(), attribute);

			if (fieldsByTypeName == null) {
				fieldsByTypeName = new SetMap<>();
			}
			// Adds to the cache even when read from it; the set semantics keep entries unique.
			fieldsByTypeName.add(typeName, attribute);
		}
		return attributeByName;
	}

	private record FieldDefinition(ShallowEntity field, List<IToken> definition) {

	}

	private record VariableAssignment(ShallowEntity variableDeclaration, List<IToken> definition) {

	}

	private record AssignmentInfo(ShallowEntity statement, TokenPatternMatch match, int depthInsideMethod) {

	}
}
