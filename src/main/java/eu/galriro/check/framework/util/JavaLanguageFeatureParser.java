package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.CLikeCheckUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;

/** Language feature parser for Java. */
public class JavaLanguageFeatureParser implements ILanguageFeatureParser {

	/**
	 * Token types that can be identifiers: plain identifiers and the contextual keywords that the
	 * Java scanner gives their own type.
	 */
	private static final UnmodifiableSet<ETokenType> VALID_IDENTIFIER_TOKEN_TYPES = CollectionUtils
			.asUnmodifiable(EnumSet.of(ETokenType.IDENTIFIER, ETokenType.VAR, ETokenType.RECORD, ETokenType.YIELD,
					ETokenType.SEALED, ETokenType.PERMITS));

	@Override
	public ELanguage getLanguage() {
		return ELanguage.JAVA;
	}

	/** Returns the name of the package declaration among the given top-level entities, if any. */
	public Optional<String> getPackageName(List<ShallowEntity> topLevelEntities) {
		return topLevelEntities.stream()
				.filter(entity -> entity.getType() == EShallowEntityType.META && "package".equals(entity.getSubtype()))
				.map(ShallowEntity::getName).findFirst();
	}

	/** Returns the token types that can be used as identifiers. */
	public UnmodifiableSet<ETokenType> getValidIdentifierTokenTypes() {
		return VALID_IDENTIFIER_TOKEN_TYPES;
	}

	/**
	 * Returns the tokens inside the first pair of parentheses of a call, e.g. {@code x} for
	 * {@code b(x)}, or an empty list if there are none.
	 */
	public List<IToken> extractParameterTokens(List<IToken> callTokens) {
		return TokenStreamUtils.tokensBetweenWithNesting(callTokens, ETokenType.LPAREN, ETokenType.RPAREN);
	}

	/**
	 * Returns the tokens of each declared parameter of the method (the last token of each is the
	 * parameter name), or an empty list if the method has no parameters. Annotations before the
	 * method name are skipped.
	 */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.AT_OPERATOR) {
				// skip the (qualified) annotation name and its arguments
				i++;
				// Each dot and name pair is skipped, e.g. '@a.b.C' leaves i at 'C'.
				while (i + 2 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.DOT) {
					i += 2;
				}
				if (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
					// i becomes the index of the matching ')', which the loop's increment then
					// passes; a negative i ends the scan below.
					i = TokenStreamUtils.findMatchingClosingToken(tokens, i + 2, ETokenType.LPAREN, ETokenType.RPAREN);
				}
			} else if (type == ETokenType.LPAREN) {
				// The first '(' outside an annotation opens the parameter list.
				List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, i, ETokenType.LPAREN,
						ETokenType.RPAREN);
				if (parameterTokens.isEmpty()) {
					return Collections.emptyList();
				}
				// Commas inside (), <> or {} do not split, e.g. 'Map<K, V> m, int x' gives two
				// parameters.
				return TokenStreamUtils.splitWithNesting(parameterTokens, ETokenType.COMMA,
						List.of(ETokenType.LPAREN, ETokenType.LT, ETokenType.LBRACE),
						List.of(ETokenType.RPAREN, ETokenType.GT, ETokenType.RBRACE));
			}
			if (i < 0) {
				break;
			}
		}
		// Reached when no parameter list is found or an annotation's arguments have no matching
		// ')'.
		return Collections.emptyList();
	}

	/**
	 * Returns whether the declaration (e.g. of a field) has the modifier final, i.e. a final outside
	 * parentheses before the initializer.
	 */
	public boolean isFinal(ShallowEntity entity) {
		// The scan stops at the initializer's '=', so a final inside it, e.g. in '(final int x) ->
		// x', is not counted; parentheses hide annotation arguments.
		int depth = 0;
		for (IToken token : entity.ownStartTokens()) {
			switch (token.getType()) {
			case LPAREN -> depth++;
			case RPAREN -> depth--;
			case FINAL -> {
				if (depth == 0) {
					return true;
				}
			}
			case EQ -> {
				if (depth == 0) {
					return false;
				}
			}
			default -> {
			}
			}
		}
		return false;
	}

	/** Returns the arguments of the first call at or after the given character offset. */
	public List<List<IToken>> getMethodArguments(ShallowEntity methodOrStatement, int startOffset) {
		return CLikeCheckUtils.getMethodArguments(methodOrStatement, startOffset);
	}

	/**
	 * Returns the initializer tokens of a field declaration, after the '=' (not one in an annotation's
	 * arguments) and without the final ';', or an empty list if the field has no initializer.
	 */
	public List<IToken> getFieldDeclarationTokens(ShallowEntity field) {
		List<IToken> tokens = field.includedTokens();
		// '=' inside parentheses, as in '@A(x = 1)', is skipped, so the initializer's '=' is
		// found.
		int equalsIndex = TokenStreamUtils.findFirstTopLevel(tokens, 0, ETokenType.EQ, List.of(ETokenType.LPAREN),
				List.of(ETokenType.RPAREN));
		if (equalsIndex == -1) {
			return Collections.emptyList();
		}
		int end = tokens.size();
		// The list cannot be empty here, as an '=' was found in it.
		if (tokens.getLast().getType() == ETokenType.SEMICOLON) {
			end--;
		}
		// e.g. 'int x = 1 + 2;' gives '1 + 2'.
		return tokens.subList(equalsIndex + 1, end);
	}
}
