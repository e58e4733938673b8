package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class that implements functions that help in the process of generating conditional block groups.
 */
public final class ConditionalBlockUtils {

	/**
	 * This set contains all conditional types that, in some languages at least, contain a condition. For example, in
	 * JavaScript an if is followed by a condition inside parenthesis: if (condition)... This can be useful to then
	 * later on find the condition between those parenthesis.
	 */
	public static final UnmodifiableSet<EConditionalType> BLOCKS_WITH_CONDITION = CollectionUtils
			.asUnmodifiable(EnumSet.of(EConditionalType.IF, EConditionalType.ELSE_IF, EConditionalType.CASE));

	/**
	 * This set contains all conditional types that represent an explicit block, no condition. The opposite of the
	 * previous case.
	 */
	public static final UnmodifiableSet<EConditionalType> BLOCKS_WITHOUT_CONDITION = CollectionUtils
			.asUnmodifiable(
					EnumSet.of(EConditionalType.SWITCH, EConditionalType.ELSE, EConditionalType.DEFAULT));

	/**
	 * Same as above, but represents all conditional types that can come after an if and could be part of the same
	 * ConditionalBlockGroup.
	 */
	public static final UnmodifiableSet<EConditionalType> BLOCKS_CORRESPONDING_TO_IF = CollectionUtils
			.asUnmodifiable(
					EnumSet.of(EConditionalType.ELSE_IF, EConditionalType.ELSE));

	/**
	 * Same as BLOCKS_CORRESPONDING_TO_IF but related to the switches.
	 */
	public static final UnmodifiableSet<EConditionalType> BLOCKS_CORRESPONDING_TO_SWITCH = CollectionUtils
			.asUnmodifiable(
					EnumSet.of(EConditionalType.CASE, EConditionalType.DEFAULT));

	/**
	 * The extractCondition method takes a list with all the tokens found inside the header of the entity, and then
	 * filters out the ones that should not be considered in the condition. This is the set containing all the token
	 * types considered less relevant.
	 */
	public static final UnmodifiableSet<ETokenType> UNWANTED_TOKEN_TYPES_IN_CONDITION = CollectionUtils
			.asUnmodifiable(EnumSet.of(
					ETokenType.SWITCH, ETokenType.LBRACE, ETokenType.IF, ETokenType.ELSEIF,
					ETokenType.CASE, ETokenType.DOUBLE_DOT, ETokenType.COLON));

	/**
	 * Extract the conditional type from the subtype attribute of the statement entity
	 */
	public static EConditionalType getBlockTypeFromEntity(ShallowEntity entity) throws IllegalArgumentException {
		return getBlockTypeFromEntitySubtype(entity.getSubtype());
	}

	/**
	 * Translates the subtype name to the corresponding block type. Returns null for subtypes that are not
	 * conditional block types.
	 */
	public static EConditionalType getBlockTypeFromEntitySubtype(String entitySubtype)
			throws IllegalArgumentException {
		// Matching is exact and case-sensitive. A null subtype throws a NullPointerException from
		// the String switch.
		switch (entitySubtype) {
		case "if":
		case "if let":
		case "if var":
			return EConditionalType.IF;
		case "elif":
		case "else if":
		case "elseif":
		case "elsif":
			return EConditionalType.ELSE_IF;
		case "else":
			return EConditionalType.ELSE;
		case "switch":
			return EConditionalType.SWITCH;
		case "case":
			return EConditionalType.CASE;
		case "default":
			return EConditionalType.DEFAULT;
		default:
			return null;
		}
	}

	/**
	 * Extracts all the condition tokens that come after the keyword from a ShallowEntity of the type if, else-if or
	 * case. The idea is to have the header tokens, filter out the ones that don't belong in this case and keep only
	 * the ones related to the condition.
	 */
	public static List<IToken> extractCondition(ShallowEntity entity) {
		List<IToken> tokens = getHeaderTokens(entity);
		// For 'else if (x > 0) {' on one line, the header is 'if ( x > 0 ) {' and the condition
		// becomes '( x > 0 )', with the parentheses kept. Only tokens on the line of the first
		// header token survive, so a condition spread over several lines is cut after its first
		// line. On an empty header the lambda never runs, so tokens.get(0) is not reached.
		return CollectionUtils.filter(tokens, token -> {
			// This checks the token types that should not be included in the condition.
			// It also checks that all the conditions tokens are in the same line as the first token.
			return !UNWANTED_TOKEN_TYPES_IN_CONDITION.contains(token.getType())
			&& token.getLineNumber() == tokens.get(0).getLineNumber();
		});
	}

	/**
	 * Returns the tokens in the header of the given entity. We define as header of an entity everything except its
	 * children as well as their tokens.
	 */
	private static List<IToken> getHeaderTokens(ShallowEntity entity) {
		// Offsets are character positions. The token at the start offset, the keyword, is excluded
		// because the filter below is strict.
		int startTokenIndex = entity.getStartOffset();
		int endTokenIndex;
		if (entity.getChildren().isEmpty()) {
			List<IToken> includedTokens = entity.includedTokens();
			// Without children the last token is the bound, and it drops out too, since its end
			// offset cannot be below its own start.
			endTokenIndex = includedTokens.get(includedTokens.size() - 1).getOffset();
		} else {
			// With children the header stops at the first child, so the body never becomes part of
			// it.
			endTokenIndex = entity.getChildren().get(0).getStartOffset();
		}
		return entity.includedTokens().stream().filter(
				token -> token.getOffset() > startTokenIndex
				&& token.getEndOffset() < endTokenIndex)
				.collect(Collectors.toList());
	}

	// Util class

	private ConditionalBlockUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
