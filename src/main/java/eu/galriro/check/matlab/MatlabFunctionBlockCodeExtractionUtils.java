package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.stateflow.StateflowBlock;
import org.conqat.lib.simulink.model.stateflow.StateflowState;
import org.conqat.lib.simulink.util.StateflowUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Utils class to extract code from a Simulink MatlabFunction Block. */
public final class MatlabFunctionBlockCodeExtractionUtils {

	/**
	 * Extracts list of method bodies. If the Matlab Function block does not
	 * contain a <code>function</code> keyword, one list with its top-level tokens
	 * is returned. Returns an empty list if no Stateflow state is found. Each
	 * method is represented by its own list of tokens.
	 * 
	 * @param block the MatlabFunction block to be analyzed
	 */
	public static List<List<IToken>> extractMethodBodiesFromMatlabFunctionBlock(SimulinkBlock block) {
		Optional<StateflowState> stateflowState = extractStateflowStateFromMatlabFunctionBlock(block);
		if (!stateflowState.isPresent()) {
			return Collections.emptyList();
		}
		return extractMethodBodiesFromEmlScriptParameter(stateflowState.get());
	}

	/**
	 * Extracts list of method bodies from the given StateflowState node. The node
	 * does not necessarily need to be a Matlab Function node, though. Top-level
	 * tokens outside of any <code>function</code> are collected into one
	 * additional list. Returns an empty list if the script is missing or empty.
	 * Each method is represented by its own list of tokens.
	 * 
	 * @param stateflowState The {@link StateflowState} node to be analyzed
	 * @return the list of methods contained in the given node's parameter
	 *         'eml.script'.
	 */
	public static List<List<IToken>> extractMethodBodiesFromEmlScriptParameter(StateflowState stateflowState) {
		String script = stateflowState.getParameter("eml.script");
		if (script == null || script.isEmpty()) {
			return Collections.emptyList();
		}

		// Newlines are stored escaped in the parameter and must be restored before scanning, since
		// Matlab statements are separated by line ends.
		script = StringUtils.unescapeChars(script, StringUtils.ESCAPE_NEWLINE);

		IShallowParser shallowParser;
		try {
			shallowParser = ShallowParserFactory.createParser(ELanguage.MATLAB);
		} catch (ShallowParserException e) {
			// The fail assertion is expected to throw; the return only satisfies the compiler's
			// requirement for a result on this path.
			CCSMAssert.fail("Found no MATLAB shallow parser");
			return null;
		}
		List<ShallowEntity> entities = shallowParser.parseTopLevel(
				ScannerUtils.getTokens(script, ELanguage.MATLAB, stateflowState.getMachine().getModel().getUniformPath()));
		List<List<IToken>> methodBodies = new ArrayList<>();
		List<IToken> topLevelTokens = new ArrayList<>();

		for (ShallowEntity entity : entities) {
			// Each function becomes its own body; everything outside functions is gathered into
			// one extra list appended after all function bodies.
			if (entity.getType() == EShallowEntityType.METHOD) {
				methodBodies.addAll(extractMethodBodiesFromMethod(entity));
				continue;
			}
			topLevelTokens.addAll(entity.includedTokens());
		}
		if (!topLevelTokens.isEmpty()) {
			methodBodies.add(topLevelTokens);
		}
		return methodBodies;
	}

	/**
	 * Extracts StateflowState from MatlabFunctionBlock if possible.
	 * 
	 * @param block the MatlabFunction block to be analyzed
	 */
	public static Optional<StateflowState> extractStateflowStateFromMatlabFunctionBlock(SimulinkBlock block) {
		CCSMAssert.isTrue(StateflowUtils.isMatlabFunctionBlock(block),
				"Function must be called for MatlabFunction blocks only.");
		StateflowBlock stateflowBlock = (StateflowBlock) block;
		// findAny returns any state of the chart; a Matlab Function chart is expected to contain a
		// single state.
		return stateflowBlock.getChart().getNodes().stream().filter(StateflowState.class::isInstance)
				.map(state -> (StateflowState) state).findAny();
	}

	/**
	 * Extracts method bodies from method definition of the
	 * {@link EShallowEntityType#METHOD}. Nested method entities are returned as
	 * separate bodies and removed from the enclosing body; the method signature
	 * is excluded.
	 * 
	 * @param methodEntity the {@link ShallowEntity} parsed from script which is
	 *                     present within the MatlabFunction block.
	 */
	@VisibleForTesting
	static List<List<IToken>> extractMethodBodiesFromMethod(ShallowEntity methodEntity) {
		if (!methodEntity.hasChildren()) {
			return Collections.emptyList();
		}
		// The body runs from the first child's start to the last child's end index, which excludes
		// the signature and, as the end index is exclusive, includes the whole last child.
		int childrenStartTokenIndex = methodEntity.getChildren().get(0).getStartTokenIndex();
		int childrenEndTokenIndex = methodEntity.getChildren().get(methodEntity.getChildren().size() - 1).getEndTokenIndex();

		List<IToken> methodBodyTokens = new ArrayList<>(
				methodEntity.getAllTokensOfFile().subList(childrenStartTokenIndex, childrenEndTokenIndex));
		List<List<IToken>> methodBodies = new ArrayList<>();

		for (ShallowEntity nestedMethodEntity : methodEntity.getChildrenOfType(EShallowEntityType.METHOD)) {
			methodBodies.addAll(extractMethodBodiesFromMethod(nestedMethodEntity));
			// Nested functions are already returned as separate bodies, so their tokens are
			// removed to avoid analysing them twice within the enclosing body.
			methodBodyTokens.removeAll(nestedMethodEntity.includedTokens());
		}
		methodBodies.add(methodBodyTokens);
		return methodBodies;
	}

	/** Hidden Constructor. */
	private MatlabFunctionBlockCodeExtractionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
