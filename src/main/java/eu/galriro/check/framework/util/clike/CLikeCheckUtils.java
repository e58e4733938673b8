package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for check that analyze C-like languages . */
public final class CLikeCheckUtils {

	/** The C/C++ pointer and reference symbols that may end a return type, as in 'char*' or 'T&&'. */
	private static final Set<ETokenType> POINTER_AND_REFERENCE_TYPES = EnumSet.of(ETokenType.MULT, ETokenType.AND,
			ETokenType.ANDAND);

	/**
	 * Returns the return type of a method or function.
	 * <p>
	 * The method modifiers are not part of the return type. Tokens in generic type parameter will be included.
	 * The following declaration would result in the bold marked return type: <br>
	 * <code> public <b>Class&lt; name.space.Example &gt;</b> getName</code>
	 * 
	 * @return always a list of tokens - also if it is 'void' or no explicit return type tokens
	 */
	public static List<IToken> getMethodReturnType(ShallowEntity method) {
		List<IToken> methodModifiersAndReturnType = getMethodModifiersAndReturnType(method);
		if (methodModifiersAndReturnType.isEmpty()) {
			return Collections.emptyList();
		}

		List<IToken> returnTypeTokens = new ArrayList<>();
		int bracketsLevel = 0;
		int angleBracketsLevel = 0;
		// The walk runs right to left, starting next to the method name, so it can stop at the
		// first modifier. Brackets therefore count up on the closing token and back down on the
		// opening one.
		List<IToken> reversed = methodModifiersAndReturnType.reversed();

		for (int i = 0; i < reversed.size(); i++) {
			IToken tokenFromRight = reversed.get(i);
			ETokenType type = tokenFromRight.getType();

			// Inside [] or <> every token belongs to the type, so the depth counters hold off the
			// stopping branches below until both return to zero.
			if (type == ETokenType.LBRACK) {
				bracketsLevel--;
			} else if (type == ETokenType.RBRACK) {
				bracketsLevel++;
			} else if (type == ETokenType.LT) {
				angleBracketsLevel--;
			} else if (type == ETokenType.GT) {
				angleBracketsLevel++;

			} else if (tokenFromRight.getType() == ETokenType.DOT || type == ETokenType.DOUBLE_COLON
					|| POINTER_AND_REFERENCE_TYPES.contains(type)) {
				// always accepted token: qualifiers such as 'std::' and pointer or reference symbols

			} else if (i > 0 && !tokenFromRight.getType().isIdentifier() && !tokenFromRight.getType().isLiteral()
					&& reversed.get(i - 1).getType() != ETokenType.LBRACK
					&& !POINTER_AND_REFERENCE_TYPES.contains(reversed.get(i - 1).getType())
					&& (bracketsLevel == 0)
					&& (angleBracketsLevel == 0)) {
				// A keyword or symbol outside any nesting ends the type, e.g. 'static' in 'public
				// static int'. The i > 0 guard keeps the rightmost token even when it is a keyword
				// such as 'void', and the keyword of an array type such as 'int[]' or of a pointer
				// type such as 'char*' is kept too.
				break;

			} else if (angleBracketsLevel == 0 && bracketsLevel == 0
					&& i + 1 < reversed.size()
					&& reversed.get(i + 1).getType() != ETokenType.DOT
					&& reversed.get(i + 1).getType() != ETokenType.DOUBLE_COLON) {
				// When the token to the left is not a dot or '::', this token is the last part of the
				// return type.
				returnTypeTokens.add(tokenFromRight);
				// Example: 'public static Map<String, List<Integer>>' yields 'Map < String , List
				// < Integer > >'. For 'public name.space.Example' the dots keep the walk going
				// until 'name', whose left neighbour 'public' is not a dot.
				break;
			}

			// This is reached for brackets, dots, '::', pointer and reference symbols, nested tokens
			// and a first token with nothing to its left.
			returnTypeTokens.add(tokenFromRight);
		}

		// This restores source order. The returned list is unmodifiable.
		return returnTypeTokens.reversed().stream().toList();
	}

	/**
	 * Tokens before the method name parenthesis, but not the name itself
	 */
	public static List<IToken> getMethodModifiersAndReturnType(ShallowEntity method) {
		List<IToken> methodDefinition = method.includedTokens();

		IToken lParen = methodDefinition.stream()
				.filter(token -> ETokenType.LPAREN == token.getType())
				.findFirst().orElse(null);
		int parenthesisIndex = methodDefinition.indexOf(lParen);

		// The token right before the first '(' is taken as the name and left out.
		int methodNameIndex = parenthesisIndex - 1;

		return methodDefinition.subList(0, methodNameIndex);
	}

	/**
	 * Returns the method declaration arguments (parameters).
	 * 
	 * @return the arguments (partitioned individually) or an empty list if there are no arguments.
	 */
	public static List<List<IToken>> getMethodDeclarationArguments(ShallowEntity method) {
		return getMethodArguments(method, 0);
	}

	/**
	 * See {@link #getMethodArguments(List, int)}
	 */
	public static List<List<IToken>> getMethodArguments(ShallowEntity methodOrStatement, int startOffset) {
		return getMethodArguments(methodOrStatement.includedTokens(), startOffset);
	}

	/**
	 * Returns the method arguments.
	 * <p>
	 * Note the method arguments are only those between the outer most parenthesis. Arguments like inner calls of
	 * methods or arrays are included.
	 * 
	 * @param tokenList
	 *            either all tokens of a method/statement or all of their tokens after a certain point.
	 * @param startOffset
	 *            only tokens at or after this offset are considered - use zero to consider all tokens.
	 * @return the arguments (partitioned individually) or an empty list if there are no arguments.
	 */
	public static List<List<IToken>> getMethodArguments(List<IToken> tokenList, int startOffset) {
		// startOffset is compared with token offsets, not with list indices.
		List<IToken> tokens = tokenList.stream()
				.filter(token -> token.getOffset() >= startOffset)
				.toList();

		List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN,
				ETokenType.RPAREN);

		if (parameterTokens.isEmpty()) {
			return Collections.emptyList(); // method or statement without arguments
		}

		// Only top-level commas split. Commas inside parentheses or braces stay within one
		// argument, so 'a, g(b, c)' gives [a] and [g(b, c)].
		return TokenStreamUtils.splitWithNesting(
				parameterTokens, ETokenType.COMMA, List.of(ETokenType.LPAREN, ETokenType.LBRACE),
				List.of(ETokenType.RPAREN, ETokenType.RBRACE));
	}

	/** Returns whether the statement is a return statement or variable declaration. */
	public static boolean isReturnStatementOrVariableDeclaration(ShallowEntity statement) {
		// The statement needs at least one token, since getFirst throws on an empty list. The
		// subtype must match exactly.
		return statement.includedTokens().getFirst().getType() == ETokenType.RETURN
				|| statement.getSubtype().equals("local variable");
	}

	// Util class
	private CLikeCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
