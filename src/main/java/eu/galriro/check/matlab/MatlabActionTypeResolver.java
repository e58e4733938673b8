package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.simulink.stateflow_data_typing.StateflowVariableTypeExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.simulink.builder.SimulinkBus;
import org.conqat.lib.simulink.builder.SimulinkBusElement;
import org.conqat.lib.simulink.builder.SimulinkDataDictionary;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkResolvedDataTypes;
import org.conqat.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.conqat.lib.simulink.model.stateflow.StateflowState;
import org.conqat.lib.simulink.model.stateflow.StateflowTransition;
import org.conqat.lib.simulink.types.SimulinkDataTypeUtils;
import org.jspecify.annotations.NonNull;

/**
 * Infers the data types for variables or expressions in a Matlab Action script.
 */
public class MatlabActionTypeResolver {

	/** If no correct number type could be inferred, the default is "double"*/
	public static final String DEFAULT_NUMBER_TYPE = "double";

	/**
	 * The root of the abstract syntax tree (AST) of a Matlab action.
	 */
	private final MatlabActionAstNode rootNode;

	/**
	 * Map of variable names and their data types.
	 */
	private final Map<String, String> variableDataTypes = new HashMap<>();

	/**
	 * Map of AST nodes and their data types. A variable node has the same data
	 * type in this map as in variableDataTypes. For all other AST node types
	 * children's values are deduced from each other.
	 */
	private final Map<MatlabActionAstNode, String> astNodeDataTypes = new HashMap<>();

	/**
	 * Set of variables whose type is inherited from their definition in the chart.
	 */
	private final Set<String> localDefinedVariables = new HashSet<>();

	/**
	 * For extracting the variable types.
	 */
	private final StateflowVariableTypeExtractor typeExtractor;

	/**
	 * One of these is actually set and the other is <code>null</code>.
	 */
	private StateflowState state = null;
	/**
	 * @see #state
	 */
	private StateflowTransition transition = null;

	/**
	 * The complete list of data dictionaries for the model being analyzed.
	 */
	private final List<SimulinkDataDictionary> dataDictionaries;

	/**
	 * Root node for an empty Matlab function block.
	 */
	public static final MatlabActionAstNode EMPTY_ROOT_NODE = new MatlabActionAstNode(EMatlabActionEntityType.STATEMENT_LIST,
			Collections.emptyList(), Collections.emptyList());

	/**
	 * Patterns for data type operations
	 */
	// documentation: cast(3.3,'int8'), example: cast(value,<type>)
	private static final Pattern CAST_PATTERN = Pattern.compile("cast\\(.*,'(.*)'\\)");
	
	/**
	 * Create a new {@link MatlabActionTypeResolver}, intended for stateflow states
	 *
	 * @param rootNode           the root node of the AST
	 * @param state              Stateflow state related to the analyzed AST
	 * @param resolvedDataTypes  the resolved data types regarding variables
	 * @param dataDictionaries   complete list of dictionaries for the model being
	 *                           analyzed
	 */
	public MatlabActionTypeResolver(MatlabActionAstNode rootNode, StateflowState state,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
		this.rootNode = rootNode;
		this.state = state;

		this.typeExtractor = new StateflowVariableTypeExtractor(resolvedDataTypes);

		this.dataDictionaries = dataDictionaries;
	}

	/**
	 * Create a new {@link MatlabActionTypeResolver}, intended for stateflow
	 * transitions. Private, since one should not mix {@link StateflowState} and
	 * {@link StateflowTransition}!
	 *
	 * @param rootNode          the root node of the AST
	 * @param transition        Stateflow transition related to the analyzed AST
	 * @param resolvedDataTypes the resolved data types regarding variables
	 * @param dataDictionaries  complete list of dictionaries for the model being
	 *                          analyzed
	 */
	private MatlabActionTypeResolver(MatlabActionAstNode rootNode, StateflowTransition transition,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
		this.rootNode = rootNode;
		this.transition = transition;

		this.typeExtractor = new StateflowVariableTypeExtractor(resolvedDataTypes);

		this.dataDictionaries = dataDictionaries;
	}

	/**
	 * Factory method, intended for stateflow states: Recursively determines the
	 * data types of all expressions and sub expressions listed in the given
	 * Matlab Action tokens. The tokens must have a language of Matlab and
	 * consequently have been scanned with a language of Matlab. The returned
	 * MatlabActionTypeResolver can be queried for the found data types.
	 *
	 * @param tokens            tokens to analyze
	 * @param state             Stateflow state related to the analyzed tokens
	 * @param resolvedDataTypes the resolved data types regarding variables
	 * @param dataDictionaries  complete list of dictionaries for the model being
	 *                          analyzed
	 * @throws MatlabActionParserException if the block is not valid
	 */
	public static MatlabActionTypeResolver from(List<IToken> tokens, StateflowState state,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		// ignore preceding EOLs
		while (TokenStreamUtils.startsWith(tokens, ETokenType.EOL)) {
			// Leading line breaks are dropped so the emptiness and language checks look at real
			// content.
			tokens = tokens.subList(1, tokens.size());
		}

		// An empty or non-Matlab token list yields a resolver on the shared empty root, on which
		// every query answers "Unknown".
		if (tokens.isEmpty() || TokenStreamUtils.getLanguage(tokens) != ELanguage.MATLAB) {
			return new MatlabActionTypeResolver(EMPTY_ROOT_NODE, state, resolvedDataTypes, dataDictionaries);
		}

		MatlabActionAstNode rootNode = new MatlabActionParser(tokens).parse();

		MatlabActionTypeResolver resolver = new MatlabActionTypeResolver(rootNode, state, resolvedDataTypes,
				dataDictionaries);

		resolver.deduceTypesRecursively(rootNode);
		return resolver;
	}

	/**
	 * Factory method, intended for stateflow transitions: Recursively determines the
	 * data types of all expressions and sub expressions listed in the given
	 * Matlab Action tokens. The tokens must have a language of Matlab and
	 * consequently have been scanned with a language of Matlab. The returned
	 * MatlabActionTypeResolver can be queried for the found data types.
	 *
	 * @param tokens            tokens to analyze
	 * @param transition        Stateflow transition related to the analyzed tokens
	 * @param resolvedDataTypes the resolved data types regarding variables
	 * @param dataDictionaries  complete list of dictionaries for the model being
	 *                          analyzed
	 * @throws MatlabActionParserException if the block is not valid
	 */
	public static MatlabActionTypeResolver from(List<IToken> tokens, StateflowTransition transition,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		// ignore preceding EOLs
		while (TokenStreamUtils.startsWith(tokens, ETokenType.EOL)) {
			tokens = tokens.subList(1, tokens.size());
		}

		if (tokens.isEmpty() || TokenStreamUtils.getLanguage(tokens) != ELanguage.MATLAB) {
			return new MatlabActionTypeResolver(EMPTY_ROOT_NODE, transition, resolvedDataTypes, dataDictionaries);
		}

		MatlabActionAstNode rootNode = new MatlabActionParser(tokens).parse();

		MatlabActionTypeResolver resolver = new MatlabActionTypeResolver(rootNode, transition, resolvedDataTypes,
				dataDictionaries);

		resolver.deduceTypesRecursively(rootNode);
		return resolver;
	}

	/**
	 * Factory method. For every method within a Matlab Function block, this
	 * method creates a new MatlabActionTypeResolver. The returned
	 * MatlabActionTypeResolvers can be queried for the found data types.
	 *
	 * @param matlabFunctionBlock the Matlab Function block to analyze
	 * @param resolvedDataTypes   the resolved data types regarding variables
	 * @throws MatlabActionParserException if the block is not valid
	 */
	public static List<MatlabActionTypeResolver> fromMatlabFunctionBlock(SimulinkBlock matlabFunctionBlock,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		Optional<StateflowState> state = MatlabFunctionBlockCodeExtractionUtils
				.extractStateflowStateFromMatlabFunctionBlock(matlabFunctionBlock);
		// A block without a Stateflow state has no variable context, so no resolvers are created.
		if (!state.isPresent()) {
			return Collections.emptyList();
		}

		List<List<IToken>> methodBodies = MatlabFunctionBlockCodeExtractionUtils
				.extractMethodBodiesFromMatlabFunctionBlock(matlabFunctionBlock);
		ArrayList<MatlabActionTypeResolver> typeResolvers = new ArrayList<>();
		for (List<IToken> methodBody : methodBodies) {
			typeResolvers.add(from(methodBody, state.get(), resolvedDataTypes, dataDictionaries));
		}
		return typeResolvers;
	}

	/**
	 * Factory method. Creates a {@link MatlabActionTypeResolver} for every method
	 * supplied within the given Matlab Function node ("eml.script" parameter).
	 * 
	 * @param matlabFunctionNode The Matlab Function node to analyze.
	 * @param resolvedDataTypes  The resolved simulink data types.
	 * @return A list of the type resolvers to be created.
	 */
	public static List<MatlabActionTypeResolver> fromMatlabFunctionNode(StateflowState matlabFunctionNode,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		CCSMAssert.isTrue(matlabFunctionNode.isMatlabFunction(),
				"Method must be called with \"Matlab Function\" Stateflow nodes only");
		List<List<IToken>> methodBodies = MatlabFunctionBlockCodeExtractionUtils
				.extractMethodBodiesFromEmlScriptParameter(matlabFunctionNode);
		ArrayList<MatlabActionTypeResolver> typeResolvers = new ArrayList<>();
		for (List<IToken> methodBody : methodBodies) {
			typeResolvers.add(from(methodBody, matlabFunctionNode, resolvedDataTypes, dataDictionaries));
		}
		return typeResolvers;
	}

	/**
	 * Inferences the type of the given variable name.
	 * 
	 * @param variableName some name
	 */
	public String inferDataTypeOf(String variableName) {
		// Traversal runs again on every call, so types deduced by earlier passes act as fallbacks
		// and may fill gaps left by the first pass; results can change between the first and later
		// queries.
		this.deduceTypesRecursively(rootNode);
		return variableDataTypes.getOrDefault(variableName, "Unknown");
	}

	/**
	 * Inferences the type of an given AST node
	 * 
	 * @param astNode some node
	 */
	public String inferDataTypeOf(MatlabActionAstNode astNode) {
		return this.astNodeDataTypes.getOrDefault(astNode, "Unknown");
	}

	/**
	 * Returns the root node of the AST this type resolver is operating on.
	 */
	public MatlabActionAstNode getRootNode() {
		return rootNode;
	}

	/**
	 * Deduces the data types of all variables and AST nodes within the given
	 * astNode by traversing the abstract syntax tree recursively.
	 *
	 * @param astNode the current AST node to analyze
	 */
	private void deduceTypesRecursively(MatlabActionAstNode astNode) {
		// Children are visited before their parent (post-order), so every operand's type is
		// already in astNodeDataTypes when the parent's type is derived from it.
		for (MatlabActionAstNode child : astNode.getChildren()) {
			this.deduceTypesRecursively(child);
		}

		deduceTypes(astNode);
	}

	/**
	 * Determines the data types of the given AST node and children nodes.
	 *
	 * @param astNode the current AST node to deduce the data types for
	 */
	private void deduceTypes(MatlabActionAstNode astNode) {
		switch (astNode.getType()) {
		case VARIABLE:
			this.deduceVariableType(astNode);
			break;
		case VARIABLE_WITH_TYPE:
			this.deduceTypedVariableType(astNode);
			break;
		case ASSIGNMENT:
			this.deduceAssignmentType(astNode);
			break;
		case UNARY_OPERATION:
			this.deduceTypeOfUnaryOperation(astNode);
			break;
		case ADDITION:
		case SUBTRACTION:
		case MULTIPLICATION:
		case DIVISION:
		case MODULO:
		case POWER:
			this.deduceBinaryOperatorDataTypes(astNode);
			break;
		case COMPARISON:
			this.deduceBooleanBinaryOperatorDataTypes(astNode);
			break;
		case BOOL_OPERATION:
			this.deduceBoolOperationTypes(astNode);
			break;
		case FUNCTION:
			/*
			 * A function node is built if a variable or operation is followed by round
			 * brackets. These are not solely function calls!
			 */
			this.deduceFunctionTypes(astNode);
			break;
		case INTEGER_LITERAL:
		case FLOATING_POINT_LITERAL:
			this.astNodeDataTypes.put(astNode, DEFAULT_NUMBER_TYPE);
			break;
		case BOOLEAN_LITERAL:
			this.astNodeDataTypes.put(astNode, "boolean");
			break;
		case STRING_LITERAL:
			this.astNodeDataTypes.put(astNode, "string");
			break;
		case TIME_LITERAL:
			this.astNodeDataTypes.put(astNode, "datetime");
			break;
		case PARENTHESIS:
			/*
			 * Parentheses do not change the AST entity type and simply wrap an operation
			 * with smaller precedence.
			 */
			this.astNodeDataTypes.put(astNode, this.astNodeDataTypes.getOrDefault(astNode.getChildren().get(0), "Unknown"));
			break;
		case CHAIN:
			this.deduceChainNodeType(astNode);
			break;
		default:
			break;
		}
	}

	/**
	 * Deduces the type of the the given {@link EMatlabActionEntityType#CHAIN} block. Only bus element access currently supported
	 */
	private void deduceChainNodeType(MatlabActionAstNode astNode) {
		// A chain such as bus1.Speed has the bus on the left; its type is expected to be a bus
		// type name, optionally prefixed with "Bus: ".
		String leftType = this.astNodeDataTypes.getOrDefault(astNode.getChildren().get(0), "Unknown");
		if (leftType.equals("Unknown") ||
				// TODO: Add logic for chain including several dots, e.g. bus1.bus2.Speed
				astNode.getChildren().size() != 2 ||
				astNode.getChildren().get(1).getType() != EMatlabActionEntityType.VARIABLE ||
				astNode.getChildren().get(1).getTokens().isEmpty()) {
			this.astNodeDataTypes.put(astNode, "Unknown");
			return;
		}
		// "Bus: MyBus" becomes "MyBus" so it can be matched against bus names in the data
		// dictionaries; a name without the prefix is left unchanged.
		leftType = StringUtils.stripPrefix(leftType, "Bus: ");
		Optional<SimulinkBus> bus = this.findBusTypeWithName(leftType);
		if (!bus.isPresent()) {
			this.astNodeDataTypes.put(astNode, "Unknown");
			return;
		}
		String elementName = astNode.getChildren().get(1).getTokens().get(0).getText();
		Optional<SimulinkBusElement> busElement = bus.get().findElement(elementName);
		if (busElement.isPresent()) {
			this.astNodeDataTypes.put(astNode, busElement.get().getDataType());
		} else {
			this.astNodeDataTypes.put(astNode, "Unknown");
		}
	}

	private @NonNull Optional<SimulinkBus> findBusTypeWithName(String busTypeName) {
		// The first bus with a matching name wins, searching dictionaries in list order; a name
		// defined in several dictionaries always resolves to the earliest one.
		for (SimulinkDataDictionary dataDictionary : this.dataDictionaries) {
			for (SimulinkBus busType : dataDictionary.getBuses()) {
				if (busType.getName().equals(busTypeName)) {
					return Optional.of(busType);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Deduces the data type for a unary operation, i.e. negation.
	 * @param astNode AST node of unary operation. Child nodes contain the respective operands or variable to be inverted.
	 */
	private void deduceTypeOfUnaryOperation(MatlabActionAstNode astNode) {
		MatlabActionAstNode child = astNode.getChildren().get(0);
		String childType = this.astNodeDataTypes.getOrDefault(child, "Unknown");

		this.astNodeDataTypes.put(astNode, childType);
	}

	/**
	 * Tries to infer the type of a
	 * {@link EMatlabActionEntityType#VARIABLE} node via the Stateflow type
	 * extractor, falling back to a previously determined type.
	 */
	private void deduceVariableType(MatlabActionAstNode astNode) {
		String variableName = astNode.getTokens().get(0).getText();
		Optional<String> resolvedType = determineType(variableName);
		if (resolvedType.isPresent()) {
			this.astNodeDataTypes.put(astNode, resolvedType.get());
			this.variableDataTypes.put(variableName, resolvedType.get());
		}
	}

	/**
	 * Stores the type of a {@link EMatlabActionEntityType#VARIABLE_WITH_TYPE}
	 * node, taken from its first token, for the node and for the variable named
	 * by its second token.
	 */
	private void deduceTypedVariableType(MatlabActionAstNode astNode) {
		String variableType = astNode.getTokens().get(0).getText();
		String variableName = astNode.getTokens().get(1).getText();
		this.astNodeDataTypes.put(astNode, variableType);
		this.variableDataTypes.put(variableName, variableType);
	}

	/**
	 * Determines the type of the given variable from the state or transition. If
	 * no type could be determined, one may have been determined from previous
	 * analysis steps, that is returned.
	 */
	private Optional<String> determineType(String variableName) {
		// Exactly one of state and transition is set by the constructors; both being null would
		// leave no context to resolve variables against.
		CCSMAssert.isFalse(state == null && transition == null, "either state or transition must not be null");

		String resolvedType = null;
		if (state != null) {
			// The cast selects the overload taking a declaration container, since a state could
			// otherwise match more than one determineType signature.
			resolvedType = typeExtractor.determineType(variableName, (StateflowDeclContainerBase) state);
		} else {
			resolvedType = typeExtractor.determineType(variableName, transition);
		}

		// No static type from the chart: falling back to what earlier assignments or operations
		// stored keeps inferred types stable across repeated traversals.
		if (resolvedType == null) {
			// if no type can be statically determined, simply use the previous type, if it exists
			resolvedType = variableDataTypes.get(variableName);
			return Optional.ofNullable(resolvedType);
		}

		// These markers mean the type is not concrete, so they are reported as empty and never
		// stored as a variable's type.
		switch (resolvedType) {
		case "Inherit: Same as Simulink":
		case "Unknown":
		case "NOT_CONNECTED":
			return Optional.empty();

		case "Inherit: From definition in chart":
			// Variables typed by their chart definition are remembered so later assignments may
			// overwrite their stored type instead of keeping the first one.
			this.localDefinedVariables.add(variableName);
			return Optional.empty();

		default:
			return Optional.of(resolvedType);
		}

	}

	/**
	 * Lift the data type from right node to the left node. The data type of
	 * right is transferred to the assignment node itself.
	 */
	private void deduceAssignmentType(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);
		MatlabActionAstNode rightNode = astNode.getChildren().get(1);

		String dataType = this.astNodeDataTypes.getOrDefault(rightNode, "Unknown");

		// override data type from left node if it was unresolved
		if ("Unknown".equals(astNodeDataTypes.get(leftNode)) && !"Unknown".equals(dataType)) {
			astNodeDataTypes.put(leftNode, dataType);
		} else {
			astNodeDataTypes.putIfAbsent(leftNode, dataType);
		}

		this.astNodeDataTypes.put(astNode, dataType);
		
		String variableName = leftNode.getTokens().get(0).getText();
		// Locally defined variables take the latest assigned type; for all others the first
		// recorded type is kept, so a later assignment never overrides it.
		if(this.localDefinedVariables.contains(variableName)) {
			this.variableDataTypes.put(variableName, dataType);
		} else {
			this.variableDataTypes.putIfAbsent(variableName, dataType);
		}
	}

	/**
	 * In case one of the involved data types is unknown, it is inferred from the
	 * other involved data type. If both involved data types are concrete, the one
	 * with the largest range is selected.
	 */
	private void deduceBinaryOperatorDataTypes(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);
		MatlabActionAstNode rightNode = astNode.getChildren().get(1);

		// A variable operand with no type yet borrows the other operand's type, e.g. in x +
		// int8(3) an untyped x becomes int8.
		if (EMatlabActionEntityType.VARIABLE == leftNode.getType()) {
			assignUnresolvedDataTypeFromNodeToVariable(rightNode, leftNode);
		}

		if (EMatlabActionEntityType.VARIABLE == rightNode.getType()) {
			assignUnresolvedDataTypeFromNodeToVariable(leftNode, rightNode);
		}

		String leftDataType = this.astNodeDataTypes.getOrDefault(leftNode, "Unknown");
		String rightDataType = this.astNodeDataTypes.getOrDefault(rightNode, "Unknown");

		// Equal types pass through, including "Unknown" with "Unknown"; one unknown side makes the
		// whole result unknown.
		if (leftDataType.equals(rightDataType)) {
			astNodeDataTypes.put(astNode, leftDataType);
		} else if (!leftDataType.equals("Unknown") && !rightDataType.equals("Unknown")) {
			// Two different concrete types, e.g. int8 and int32, yield the one with the largest
			// range.
			String similarDataType = SimulinkDataTypeUtils
					.selectDataTypeWithLargestRange(CollectionUtils.asHashSet(leftDataType, rightDataType));
			astNodeDataTypes.put(astNode, similarDataType);
		} else {
			astNodeDataTypes.put(astNode, "Unknown");
		}
	}

	/**
	 * Assigns the known variable types to variable operands of a comparison. The
	 * comparison itself is always boolean.
	 */
	private void deduceBooleanBinaryOperatorDataTypes(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);
		MatlabActionAstNode rightNode = astNode.getChildren().get(1);

		if (leftNode.getType() == EMatlabActionEntityType.VARIABLE) {
			String variableName = leftNode.getTokens().get(0).getText();
			astNodeDataTypes.putIfAbsent(leftNode, this.variableDataTypes.getOrDefault(variableName, "Unknown"));
		}
		if (rightNode.getType() == EMatlabActionEntityType.VARIABLE) {
			String variableName = rightNode.getTokens().get(0).getText();
			astNodeDataTypes.putIfAbsent(rightNode, this.variableDataTypes.getOrDefault(variableName, "Unknown"));
		}

		astNodeDataTypes.put(astNode, "boolean");
	}

	/**
	 * Registers type for the given unresolved variable
	 *
	 * @param fromNode   node for which the type is looked up
	 * @param toVariable unresolved variable for which the type is stored
	 */
	private void assignUnresolvedDataTypeFromNodeToVariable(MatlabActionAstNode fromNode,
			MatlabActionAstNode toVariable) {
		CCSMAssert.isTrue(EMatlabActionEntityType.VARIABLE == toVariable.getType(), "toVariable is no variable node!");
		String variableName = toVariable.getTokens().get(0).getText();
		// A variable's stored type takes precedence over the other operand's node type; null means
		// neither is known and nothing is recorded.
		String dataType = this.variableDataTypes.getOrDefault(variableName, astNodeDataTypes.get(fromNode));
		if (dataType != null) {
			this.variableDataTypes.putIfAbsent(variableName, dataType);
			astNodeDataTypes.putIfAbsent(toVariable, dataType);
		}
	}

	/**
	 * Deduces the types of a <code>BOOL_OPERATION</code> node given by the {@link EMatlabActionEntityType} enum.
	 * The types of the child nodes are set to 'boolean' unless already known.
	 * 
	 * @param astNode The node to be investigated.
	 */
	private void deduceBoolOperationTypes(MatlabActionAstNode astNode) {
		MatlabActionAstNode leftNode = astNode.getChildren().get(0);

		if (EMatlabActionEntityType.VARIABLE == leftNode.getType()) {
			String variableName = leftNode.getTokens().get(0).getText();
			// Untyped variables in a bool operation are assumed boolean; putIfAbsent keeps any
			// type assigned to the node before.
			astNodeDataTypes.putIfAbsent(leftNode, this.variableDataTypes.getOrDefault(variableName, "boolean"));
		} else {
			astNodeDataTypes.putIfAbsent(leftNode, "boolean");
		}
		// Unary bool operations such as negation have a single child, so the right operand is
		// optional.
		if (astNode.getChildren().size() > 1) {
			MatlabActionAstNode rightNode = astNode.getChildren().get(1);
			astNodeDataTypes.putIfAbsent(rightNode, "boolean");
		}
		astNodeDataTypes.put(astNode, "boolean");
	}
	
    /**
     * Infer the data type of special functions.
     */
    private void deduceFunctionTypes(MatlabActionAstNode astNode) {
        // The cast check runs first; a logical function name then overwrites its result, though
        // the two name sets do not overlap.
        deduceCastFunctionTypes(astNode);
        deduceLogicalFunctionTypes(astNode);
    }
    
    /**
     * Deduces the data type of well known type operations of matlab (specific type).
     */
    private void deduceCastFunctionTypes(MatlabActionAstNode astNode) {
        Set<String> castOperations = new HashSet<>(Arrays.asList("int8", "int16", "int32", "int64", "uint8", "uint16", "uint32", "uint64", "single", "double", "char", "fi"));
        
        // The first token is the name before the brackets; since FUNCTION nodes also cover
        // indexing, names outside the known sets leave the node untyped.
        String functionName = astNode.getTokens().get(0).getText();
        
        if(castOperations.contains(functionName)) {        	
        	this.astNodeDataTypes.put(astNode, functionName);
        } else if(functionName.equals("cast")) {
            // Tokens are concatenated without whitespace, so cast(x,'int8') matches and group 1
            // yields int8; a type given as a variable rather than a quoted literal leaves the node
            // untyped.
            String expression = TokenStreamTextUtils.concatTokenTexts(astNode.getTokens());
            Matcher matcher = CAST_PATTERN.matcher(expression);
            if (matcher.matches()) {
                this.astNodeDataTypes.put(astNode, matcher.group(1));
            }
        }
        
    }
    
    /**
     * Deduces the boolean type of well known boolean operations of matlab.
     */
    private void deduceLogicalFunctionTypes(MatlabActionAstNode astNode) {
        Set<String> logicalOperations = new HashSet<>(Arrays.asList("xor", "all", "any", "and", "or", "not", "islogical", "logical", "find", "true", "false"));
        String functionName = astNode.getTokens().get(0).getText();
        if(logicalOperations.contains(functionName)) {
        	this.astNodeDataTypes.put(astNode, "boolean");
        }
        
    }

}
