package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java_cup.runtime.Symbol;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Internal class which provides various methods to simplify the implementation
 * of the JavaCUP parser.
 *
 * The methods in this class are intended to be used only in the java_cup action
 * segment of the parser.
 */
public final class MatlabActionNodeParsingUtils {

	/**
	 * Creates AstNode exception
	 *
	 * @param info
	 *            information for position with error
	 */
	static MatlabActionParserException createException(String message, Object info) {
		if (info instanceof Symbol) {
			// The Symbol's left and right positions are used as zero-based line and column and
			// shifted by one for messages.
			int line = ((Symbol) info).left + 1;
			int column = ((Symbol) info).right + 1;

			return new MatlabActionParserException(message + " at line: " + line + ", column: "
					+ column, line, column);
		}

		// Without a Symbol no position is available, so the exception carries the message only.
		return new MatlabActionParserException(message);
	}

	/**
	 * Create binary operator node by child, operator token and child
	 */
	static MatlabActionAstNode createBinaryOperationNode(EMatlabActionEntityType nodeType, MatlabActionAstNode leftOperand, IToken operator,
			MatlabActionAstNode rightOperand) {
		MatlabActionAstNode result = new MatlabActionAstNode(nodeType);
		// Children and operator token are added in source order: left operand, operator, right
		// operand.
		result.addChild(leftOperand);
		result.addToken(operator);
		result.addChild(rightOperand);
		return result;
	}

	/** Private constructor to prevent instantiation. */
	private MatlabActionNodeParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
