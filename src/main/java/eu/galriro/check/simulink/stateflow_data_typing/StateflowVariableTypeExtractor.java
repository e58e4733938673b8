package eu.galriro.check.simulink.stateflow_data_typing;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;
import org.conqat.lib.simulink.model.SimulinkOutPort;
import org.conqat.lib.simulink.model.SimulinkResolvedDataTypes;
import org.conqat.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.conqat.lib.simulink.model.stateflow.StateflowBlock;
import org.conqat.lib.simulink.model.stateflow.StateflowChart;
import org.conqat.lib.simulink.model.stateflow.StateflowData;
import org.conqat.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.conqat.lib.simulink.model.stateflow.StateflowNodeBase;
import org.conqat.lib.simulink.model.stateflow.StateflowTransition;
import org.conqat.lib.simulink.types.SimulinkDataTypeUtils;
import org.conqat.lib.simulink.util.SimulinkUtils;

/**
 * Provides the functionality to determine the type of a variable defined in a Stateflow chart.
 */
public class StateflowVariableTypeExtractor {

	/**
	 * The Inherit: Same as Simulink dataType. Used to determine if the dataType is set in Simulink or needs to be
	 * taken from elsewhere.
	 */
	public static final String INHERIT_SAME_AS_SIMULINK = "Inherit: Same as Simulink";

	/**
	 * The "Inherit: From definition in chart" dataType. Used to determine if the dataType is set in Stateflow or
	 * needs to be taken from elsewhere.
	 */
	public static final String INHERIT_FROM_DEFINITION_IN_CHART = "Inherit: From definition in chart";

	/**
	 * The resolved data types of the Simulink model. Used to look up the types of the input and output ports of the
	 * Stateflow block for variables whose type is inherited from Simulink.
	 */
	private final SimulinkResolvedDataTypes resolvedTypesForModel;

	/**
	 * Constructor.
	 *
	 * @param resolvedTypesForModel the resolved data types of the Simulink model
	 */
	public StateflowVariableTypeExtractor(SimulinkResolvedDataTypes resolvedTypesForModel) {
		this.resolvedTypesForModel = resolvedTypesForModel;
	}

	/**
	 * Determine the type of a variable defined inside a {@link StateflowNodeBase} container.
	 *
	 * @param variableName the name of the variable
	 * @param node         the Stateflow container node (chart, state...) in which the variable is defined
	 * @return the datatype of the variable
	 */
	public String determineType(String variableName, StateflowDeclContainerBase<?> node) {
		// The ignore set starts empty; it collects the names already followed through "type(...)"
		// references so that cyclic references end instead of recursing forever.
		return determineTypeRecursive(variableName, node, new HashSet<>());
	}

	/**
	 * Helper method for
	 * {@link #determineType(String, StateflowDeclContainerBase)}
	 *
	 * @param variableName     the name of the variable
	 * @param node             the {@link StateflowNodeBase} container in which the variable is defined
	 * @param ignoreVarNames   set of variable names that shall be ignored
	 * @return the datatype of the variable
	 */
	private String determineTypeRecursive(String variableName, StateflowDeclContainerBase<?> node,  Set<String> ignoreVarNames) {
		while (node != null) {
			UnmodifiableSet<StateflowData> data = node.getData();
			if (data == null) {
				// Containers without any data are skipped the same way as containers that lack the
				// name.
				node = (StateflowDeclContainerBase<?>) node.getParent();
				continue;
			}
			Optional<StateflowData> variableEntry = data.stream().filter(dataEntry -> dataEntry.getName().equals(variableName)).findAny();
			if (variableEntry.isPresent()) {
				String type = variableEntry.get().getParameter("dataType");
				// The Simulink lookup needs the chart's block and ports, so "Inherit: Same as
				// Simulink" is resolved only when the variable is declared directly on a chart; on
				// a state the literal string falls through and is returned as the type.
				if (type.equals(INHERIT_SAME_AS_SIMULINK) && (node instanceof StateflowChart)) {
					return determineTypeFromSimulink(variableName, variableEntry.get(), (StateflowChart) node);
				}
				// A declared type of the form "type(other)" copies the type of another variable,
				// e.g. "type( speed )" resolves "speed" starting from this same node, so inner
				// declarations still shadow outer ones.
				if (type.startsWith("type(") && type.endsWith(")")) {
					String referenceVarName = type.substring("type(".length(), type.length() - 1).trim();
					// A name seen earlier in this chain means the references form a cycle, e.g. a
					// declared as type(b) and b as type(a); "Unknown" is returned at the second
					// visit.
					if (ignoreVarNames.contains(referenceVarName)) {
						return "Unknown";
					}
					// A fresh copy per branch keeps the caller's set unchanged, so the ignore set
					// only describes the current reference chain.
					Set<String> ignoredVariables = new HashSet<>(ignoreVarNames);
					ignoredVariables.add(variableName);
					return determineTypeRecursive(referenceVarName, node, ignoredVariables);
				}
				if (type.startsWith("fixdt")) {
					return SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(type, true);
				}
				return type;
			}
			// Not declared here, so the search widens to the enclosing container; reaching the top
			// without a match yields null, not "Unknown".
			node = (StateflowDeclContainerBase<?>) node.getParent();
		}
		return null;
	}

	/**
	 * Determines the type of the given Stateflow variable, if its datatype is
	 * "Inherit: Same as Simulink".
	 *
	 * @param variableName the name of the Stateflow variable
	 * @param stateflowData the Stateflow data the type of which is to be determined
	 * @param chart the Stateflow chart, in which the Stateflow variable is defined
	 * @return the type of the Stateflow variable
	 */
	private String determineTypeFromSimulink(String variableName, StateflowData stateflowData, StateflowChart chart) {
		String scope = stateflowData.getParameter("scope");
		// Only these three scopes can inherit from Simulink here; any other scope value is
		// reported as "Unknown" rather than guessed.
		if (scope.equals("DATA_STORE_MEMORY_DATA")) {
			return determineTypeFromSimulinkDataStore(variableName, chart);
		}else if (scope.equals("OUTPUT_DATA")) {
			String type = determineTypeFromSimulinkOutport(variableName, chart);
			if(type == null) {
				return "Unknown";
			}
			return type;
		} else if (scope.equals("INPUT_DATA")) {
			return determineTypeFromSimulinkInport(variableName, chart);
		}
		// The parameters might have different values than the ones are already known in the
		// code. Therefore, return Unknown instead of the scope parameter.
		return "Unknown";
	}

	/**
	 * Determines the type of a Stateflow variable of the scope type "DataStoreMemory" in Simulink (dataStoreVar here),
	 * if the type is set to "Inherit: Same as Simulink".
	 *
	 * @param variableName the name of the Stateflow variable
	 * @param chart the Stateflow chart, in which the variable is defined
	 * @return the type of the data store variable
	 */
	private static String determineTypeFromSimulinkDataStore(String variableName, StateflowChart chart) {
		// Data store blocks are searched from the chart's subsystem outward, so the nearest
		// enclosing "DataStoreMemory" with the matching name wins.
		SimulinkBlock parent = chart.getStateflowBlock().getParent();
		while (parent != null) {
			List<SimulinkBlock> subBlocks = CollectionUtils.filter(parent.getSubBlocks(), (SimulinkBlock b) -> b.getType().equals("DataStoreMemory"));
			for(SimulinkBlock block : subBlocks) {
				if(!variableName.equals(block.getParameter("DataStoreName"))) {
					continue;
				}
				String type = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("OutDataTypeStr"));
				if(type != null) {
					return type;
				}
				// The first block with a matching name decides the result; outer blocks with the
				// same name are not consulted even if this one has no usable type.
				return "Unknown";
			}
			parent = parent.getParent();
		}
		return "Unknown";
	}

	/**
	 * Determines the type of a Stateflow variable of the scope type "INPUT_DATA" in Simulink, if the type is set to
	 * "Inherit: Same as Simulink".
	 *
	 * @param variableName the name of the Stateflow variable, the type of which is to be determined
	 * @param chart the Stateflow chart in which the variable is defined
	 * @return the type of the Stateflow variable
	 */
	private String determineTypeFromSimulinkInport(String variableName, StateflowChart chart) {
		StateflowBlock stateflowBlock = chart.getStateflowBlock();
		if (stateflowBlock == null) {
			return "Unknown";
		}
		List<SimulinkBlock> inportBlocks = SimulinkUtils.getAllInportPortBlocks(stateflowBlock);
		Optional<SimulinkBlock> variableInportBlock = inportBlocks.stream().filter(b -> variableName.equals(b.getParameter("Name"))).findAny();
		if (variableInportBlock.isPresent()) {
			// The inport block inside the chart subsystem is mapped to the subsystem's own port,
			// because resolved types are stored per port of the Stateflow block.
			SimulinkInPort chartSubsystemInport = SimulinkUtils.resolveInportOfSubsystemInportBlock(variableInportBlock.get());
			String portId = chartSubsystemInport.getIndex();
			return resolvedTypesForModel.getInputDataType(chart.getStateflowBlock(), portId);
		}
		return "Unknown";
	}

	/**
	 * Determines the type of a Stateflow variable of the scope type "OUTPUT_DATA" in Simulink, if the type is set to
	 * "Inherit: Same as Simulink".
	 *
	 * @param variableName the name of the Stateflow variable, the type of which is to be determined
	 * @param chart the Stateflow chart in which the variable is defined
	 * @return the type of the Stateflow variable
	 */
	private String determineTypeFromSimulinkOutport(String variableName, StateflowChart chart) {
		StateflowBlock stateflowBlock = chart.getStateflowBlock();
		if (stateflowBlock == null) {
			return "Unknown";
		}
		List<SimulinkBlock> outports = SimulinkUtils.getAllOutportPortBlocks(stateflowBlock);
		Optional<SimulinkBlock> variableOutportBlock = outports.stream().filter(b -> variableName.equals(b.getParameter("Name"))).findAny();
		if (variableOutportBlock.isPresent()) {
			// As for inports, the outport block is mapped to the subsystem port whose index keys
			// the resolved output types.
			SimulinkOutPort chartSubsystemOutport = SimulinkUtils.resolveOutportOfSubsystemOutportBlock(variableOutportBlock.get());
			String portId = chartSubsystemOutport.getIndex();
			return resolvedTypesForModel.getResolvedOutputDataTypesForBlock(chart.getStateflowBlock(), portId);
		}
		return "Unknown";
	}

	/**
	 * Determines the type of the given Stateflow variable that is used inside the given
	 * {@link StateflowTransition}. This method determines the node in which the
	 * variable must be defined and uses
	 * {@link #determineType(String, StateflowDeclContainerBase)}
	 * to determine the type of the variable.
	 *
	 * @param variableName the name of the Stateflow variable
	 * @param transition the Stateflow transition, in which the variable is used
	 * @return the type of the Stateflow variable
	 *
	 * @see #determineParentContainer(StateflowTransition)
	 */
	public String determineType(String variableName, StateflowTransition transition) {
		IStateflowNodeContainer<?> parentContainer = determineParentContainer(transition);
		if(parentContainer == null) {
			return "Unknown";
		}
		if(parentContainer instanceof StateflowDeclContainerBase) {
			return determineType(variableName, (StateflowDeclContainerBase<?>) parentContainer);
		}
		return "Unknown";
	}

	/**
	 * Determines the node in the node tree of a Stateflow chart that defines the scope of the donated {@link StateflowTransition}.
	 * <p>
	 * Therefore, if the scopes of the source and destination nodes of the transition are different, both parents must be searched
	 * for nodes thar are part of the parents tree. The node, that is closest to both, is returned.
	 *
	 * @param transition the transition
	 * @return the node in the node tree of the Stateflow chart, that defines the scope of all nodes and variables used in the transition.
	 */
	private static IStateflowNodeContainer<?> determineParentContainer(StateflowTransition transition) {
		StateflowNodeBase src = transition.getSrc();
		StateflowNodeBase dst = transition.getDst();
		// A transition with neither end has no scope to search in.
		if(src == null && dst == null) {
			return null;
		}
		// A dangling transition (e.g. a default transition with no source) takes its scope from
		// the single existing end.
		if(src == null) {
			return (IStateflowNodeContainer<?>) dst.getParent();
		}
		if(dst == null) {
			return (IStateflowNodeContainer<?>) src.getParent();
		}
		return determineLeastCommonAncestors(src, dst);
	}

	/**
	 * Determine the closest ancestor that both donated nodes have in their parent tree.
	 *
	 * @param src the Stateflow source node
	 * @param dst the Stateflow destination node
	 * @return the closest ancestor in the StateflowChart tree, that contains both nodes as children
	 */
	private static IStateflowNodeContainer<?> determineLeastCommonAncestors(StateflowNodeBase src, StateflowNodeBase dst) {
		// Sibling nodes share their parent directly, which skips building the ancestor set.
		if(src.getParent() == dst.getParent()) {
			return (IStateflowNodeContainer<?>)src.getParent();
		}
		IStateflowNodeContainer<?> srcParent = (IStateflowNodeContainer<?>) src.getParent();
		Set<IStateflowNodeContainer<?>> srcAncestors = new HashSet<>();
		// Add all parents of src to srcAncestors
		while(srcParent != null) {
			srcAncestors.add(srcParent);
			// The walk stops at the first parent that is not a Stateflow container, so only
			// ancestors inside the chart tree are collected.
			if(srcParent.getParent() instanceof IStateflowNodeContainer) {
				srcParent = (IStateflowNodeContainer<?>) srcParent.getParent();
			}else {
				break;
			}
		}
		IStateflowNodeContainer<?> dstParent = (IStateflowNodeContainer<?>) dst.getParent();
		while(dstParent != null) {
			// Walking up from dst, the first container also above src is the nearest common one,
			// because dst's ancestors are visited innermost first.
			if(srcAncestors.contains(dstParent)) {
				return dstParent;
			}
			if(dstParent.getParent() instanceof IStateflowNodeContainer) {
				dstParent = (IStateflowNodeContainer<?>) dstParent.getParent();
			}else {
				break;
			}
		}
		// No shared container within the chart tree; the caller turns this into "Unknown".
		return null;
	}
}
