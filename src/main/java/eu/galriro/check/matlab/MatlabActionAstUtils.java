package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utils class containing utility functions which work with matlab action blocks
 * via its ast structure.
 */
public final class MatlabActionAstUtils {

	/**
	 * List all comparison nodes.
	 */
	public static List<MatlabActionAstNode> listComparisonNodes(MatlabActionAstNode rootNode) {
		List<MatlabActionAstNode> comparisonNodes = new LinkedList<>();
		listComparisonNodesRecursively(rootNode, comparisonNodes);
		return comparisonNodes;
	}

	private static void listComparisonNodesRecursively(MatlabActionAstNode node,
			List<MatlabActionAstNode> comparisonNodes) {
		if (EMatlabActionEntityType.COMPARISON == node.getType()) {
			comparisonNodes.add(node);
		}
		node.getChildren().forEach(child -> listComparisonNodesRecursively(child, comparisonNodes));
	}

	/**
	 * Lists all nodes reachable from the given root node (including the root
	 * itself) whose type is one of the given entity types.
	 */
	public static List<MatlabActionAstNode> listNodesOfEntityTypeRecursively(MatlabActionAstNode rootNode,
			EMatlabActionEntityType... searchEntityType) {

		List<MatlabActionAstNode> nodesOfEntityType = new ArrayList<>();
		Deque<MatlabActionAstNode> queue = new ArrayDeque<>(Collections.singleton(rootNode));

		while (!queue.isEmpty()) {
			MatlabActionAstNode current = queue.pop();

			// Search is breadth-first (pop takes the head, addAll appends), so the result order is not
			// source order and deep trees cannot overflow the call stack.
			if (Arrays.asList(searchEntityType).contains(current.getType())) {
				nodesOfEntityType.add(current);
			}

			queue.addAll(current.getChildren());
		}
		return nodesOfEntityType;
	}

	/**
	 * Returns the surrounding code of the binary operation from this ast node.
	 */
	public static List<IToken> extractBinaryOperatorTokens(MatlabActionAstNode binaryOperatorNode) {
		// Fails on nodes with any other number of children, since the slice below needs exactly a
		// left and a right operand.
		CCSMAssert.isTrue(binaryOperatorNode.getChildren().size() == 2, "Must be used with binary operators only (2 children).");

		List<IToken> allTokens = binaryOperatorNode.getTokens();
		// The children contain the expression left and right to the operator, we return everything else
		// Because we don't know the order of the tokens we just take the left-most and right-most which is enough for heuristics
		List<IToken> leftChild = binaryOperatorNode.getChildren().get(0).getTokens();
		List<IToken> rightChild = binaryOperatorNode.getChildren().get(1).getTokens();
		
		// CAVE: Assumption here is that the children are sorted by appearance in the code
		int leftChildEnd = leftChild.size();
		// Assumes child tokens are contained in the parent's list in order; e.g. 7 tokens with
		// children of 2 and 3 tokens leave indices 2 to 3 as the operator part.
		int rightChildBegin = allTokens.size() - rightChild.size();
		
		return allTokens.subList(leftChildEnd, rightChildBegin);
		
	}

	/**
	 * Returns the line number for the given ast node
	 */
	public static int getLineNumberForAstNode(MatlabActionAstNode node) {
		// Fails on a node without tokens.
		return node.getTokens().get(0).getLineNumber() + 1; // token line numbers start with 0
	}

	private MatlabActionAstUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
