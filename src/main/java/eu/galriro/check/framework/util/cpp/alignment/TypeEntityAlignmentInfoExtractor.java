package eu.galriro.check.framework.util.cpp.alignment;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Base class for type extractors.
 */
public abstract class TypeEntityAlignmentInfoExtractor
		implements IAlignmentInfoExtractor<TypeEntityAlignmentInfo> {

	/**
	 * Matches the opening `__attribute__((` of a GNU attribute list.
	 */
	private static final ETokenType[] ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE =
			{ ETokenType.ATTRIBUTE, ETokenType.LPAREN, ETokenType.LPAREN };
	/**
	 * Only the plain form name(integer) matches, such as aligned(8). aligned(sizeof(int))
	 * therefore imposes no alignment.
	 */
	private static final List<ETokenType> ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE = List.of(
			ETokenType.IDENTIFIER, ETokenType.LPAREN, ETokenType.INTEGER_LITERAL, ETokenType.RPAREN
	);

	/**
	 * Helper method to convert data to a {@link ContainerTypeDataAlignmentInfo} object.
	 */
	protected static ContainerTypeDataAlignmentInfo createInfo(ShallowEntity entity, int size,
			int alignment, List<DataAlignmentInfo> members, int padding, boolean hasPackedAttribute,
			boolean hasAlignmentImposedByAttribute) {
		return new ContainerTypeDataAlignmentInfo(entity.getName(), size, alignment, members, padding,
				hasPackedAttribute, hasAlignmentImposedByAttribute);
	}

	/**
	 * Extracts a {@link ContainerTypeDataAlignmentInfo} from the given data (not entity).
	 * It is advised to use entity-level information anyway, so using {@link ShallowEntity} is allowed.
	 *
	 * @param hasPackedAttribute whether the type has the {@code packed} attribute set.
	 * @param hasAlignmentImposedByAttribute whether the type has a custom {@code aligned} attribute set.
	 */
	protected abstract ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity entity,
			List<DataAlignmentInfo> members, int alignment, boolean hasPackedAttribute,
			boolean hasAlignmentImposedByAttribute);

	/** {@inheritDoc} */
	@Override
	public TypeEntityAlignmentInfo extract(ShallowEntity typeEntity, List<IToken> nonPreprocessedTokens,
			int architectureWordSizeInBytes) {
		// Throws IllegalArgumentException for entities this extractor does not handle.
		Preconditions.checkArgument(isApplicable(typeEntity),
				"Extractor is not applicable on entity: %s", typeEntity);

		List<IToken> endTokens = getEndTokens(typeEntity);
		IToken lastRelevantToken;
		// With no trailing declarators the entity's own last token is the last relevant one.
		// Otherwise it is the token just before the terminating semicolon.
		if (endTokens.isEmpty()) {
			lastRelevantToken = typeEntity.ownTokens().getLast().getLast();
		} else {
			lastRelevantToken = endTokens.getLast();
		}

		ContainerTypeDataAlignmentInfo dataAlignmentInfo = extractFromType(typeEntity, nonPreprocessedTokens, architectureWordSizeInBytes);
		int numberOfDeclarations = getNumberOfDeclarations(typeEntity.getName(), endTokens);
		return new TypeEntityAlignmentInfo(typeEntity, dataAlignmentInfo, numberOfDeclarations, lastRelevantToken);
	}

	private ContainerTypeDataAlignmentInfo extractFromType(ShallowEntity typeEntity,
			List<IToken> nonPreprocessedTokens, int architectureWordSizeInBytes) {
		List<List<IToken>> attributes = getAttributes(typeEntity, nonPreprocessedTokens);

		boolean hasPackedAttribute = hasPackedAttributeSet(attributes);
		Optional<Integer> alignmentImposedByAttribute = getAlignmentImposedByAttribute(attributes);
		boolean hasAlignmentImposedByAttribute = alignmentImposedByAttribute.isPresent();

		// classes are allowed to have static members that do not belong to instance objects
		List<ShallowEntity> instanceMembers = typeEntity.getChildren().stream()
				.filter(child -> !LanguageFeatureParser.CPP.isStatic(child))
				.toList();
		List<DataAlignmentInfo> members = DataAlignmentInfoExtractorCoordinator.extract(instanceMembers,
				nonPreprocessedTokens, architectureWordSizeInBytes);
		if (members.isEmpty()) {
			// A type without instance members gets size 1, the size of an empty C++ class. Its
			// alignment is 1 unless an aligned attribute sets it.
			return createInfo(typeEntity, 1, alignmentImposedByAttribute.orElse(1), members, 0,
					hasPackedAttribute, hasAlignmentImposedByAttribute);
		}

		// if no member has a known alignment, size, alignment and padding of the type are unknown
		boolean allMembersHaveUnknownAlignment = members.stream()
				.noneMatch(DataAlignmentInfo::hasKnownAlignment);
		if (allMembersHaveUnknownAlignment) {
			// -1 marks size, alignment and padding as unknown. An aligned attribute still
			// overrides the alignment.
			return createInfo(typeEntity, -1, alignmentImposedByAttribute.orElse(-1), members, -1,
					hasPackedAttribute, hasAlignmentImposedByAttribute);
		}

		// alignment of the struct = max(alignment of members), unless a custom alignment is set
		// if struct packed -> 1
		int alignment;
		// Precedence is aligned attribute, then packed, then the largest member alignment, so
		// aligned wins when both attributes are present.
		if (hasAlignmentImposedByAttribute) {
			alignment = alignmentImposedByAttribute.get();
		} else if (hasPackedAttribute) {
			alignment = 1;
		} else {
			alignment = members.stream()
					.mapToInt(DataAlignmentInfo::getAlignment)
					.max()
					.orElse(1);
		}

		return extractFromType(typeEntity, members, alignment, hasPackedAttribute, hasAlignmentImposedByAttribute);
	}

	private static int getNumberOfDeclarations(String typeEntityName, List<IToken> endTokens) {
		// Identifiers and commas inside parentheses or braces belong to attributes and initializers.
		List<ETokenType> open = List.of(ETokenType.LPAREN, ETokenType.LBRACE);
		List<ETokenType> close = List.of(ETokenType.RPAREN, ETokenType.RBRACE);
		boolean endTokensContainIdentifier = TokenStreamUtils.findFirstTopLevel(endTokens, 0,
				CppShallowParser.VALID_IDENTIFIERS, open, close) != -1;
		if (!endTokensContainIdentifier) {
			// anonymous structs
			if ("<anonymous>".equals(typeEntityName)) {
				return 1;
			}
			// A named type with no declarator after its closing brace declares no object.
			return 0;
		}

		// Example: "} a, b = { 1, 2 }" holds one top-level comma and gives 2 declarations.
		return TokenStreamUtils.splitWithNesting(endTokens, ETokenType.COMMA, open, close).size();
	}

	/**
	 * Returns whether any of the given attributes is the {@code packed} attribute. 
	 */
	private static boolean hasPackedAttributeSet(List<List<IToken>> attributes) {
		for (List<IToken> attributeTokens : attributes) {
			// Only attributes made of a single token are considered, so packed with arguments is
			// ignored.
			if (attributeTokens.size() != 1) {
				continue;
			}
			IToken attributeToken = attributeTokens.getFirst();

			if (attributeToken.getType() != ETokenType.IDENTIFIER) {
				continue;
			}

			// both the attribute name and its underscored alias are accepted
			String attributeText = attributeToken.getText();
			if (Set.of("packed", "__packed__").contains(attributeText)) {
				return true;
			}
		}
		return false;
	}

	private static Optional<Integer> getAlignmentImposedByAttribute(List<List<IToken>> attributes) {
		for (List<IToken> attributeTokens : attributes) {
			// both aligned and __aligned__ are allowed, so we can't just check the type sequence
			boolean isAlignedAttribute = TokenStreamUtils.hasTokenTypeSequence(attributeTokens, 0,
					ALIGNED_ATTRIBUTE_TOKEN_TYPE_SEQUENCE);
			if (!isAlignedAttribute) {
				continue;
			}

			// other attributes with a single integer argument
			if (!Set.of("aligned", "__aligned__").contains(attributeTokens.getFirst().getText())) {
				continue;
			}

			// Index 2 is the integer literal, decimal, hexadecimal (0x10) or octal. A suffix such
			// as u or UL is dropped first.
			return Optional.of(Integer.decode(attributeTokens.get(2).getText().replaceFirst("[uUlLzZ]+$", "")));
		}

		return Optional.empty();
	}

	/**
	 * Returns the attributes that are defined at the start and at the end of the given type entity.
	 *
	 * @return a list of attributes, where each attribute is represented by a list of its tokens. Each
	 * attribute can have multiple tokens. For instance, a packed attribute is represented by the list [packed] and
	 * an aligned attribute is the list [aligned, (, 8, )].
	 */
	private static List<List<IToken>> getAttributes(ShallowEntity typeEntity,
			List<IToken> nonPreprocessedTokens) {
		List<IToken> nonPreprocessedStartTokens = getCorrespondingNonPreprocessedTokens(typeEntity.ownStartTokens(),
				nonPreprocessedTokens);
		List<IToken> nonPreprocessedEndTokens = getCorrespondingNonPreprocessedTokens(getEndTokens(typeEntity),
				nonPreprocessedTokens);

		List<List<IToken>> attributes = new ArrayList<>();
		// Start attributes come first, so a start-side aligned attribute takes precedence over one
		// at the end, since the first match is returned.
		attributes.addAll(getAttributes(nonPreprocessedStartTokens));
		attributes.addAll(getAttributes(nonPreprocessedEndTokens));
		return attributes;
	}

	/**
	 * Returns the corresponding non-preprocessed tokens for the given preprocessed tokens by looking up the start and
	 * end offsets of the preprocessed tokens in the non-preprocessed tokens. We do that since the shallow parser works
	 * on preprocessed code (i.e., macro arguments are substituted with the values passed as parameter) which may lead
	 * to differences between the tokens passed here and the original tokens in the file. For instance, the token
	 * {@code X} in a struct definition may be replaced for {@code aligned(4)} in the preprocessed code.
	 *
	 * @return the non-preprocessed tokens between the first and last preprocessed token.
	 */
	private static List<IToken> getCorrespondingNonPreprocessedTokens(List<IToken> preprocessedTokens,
			List<IToken> nonPreprocessedTokens) {
		if (preprocessedTokens.isEmpty() || nonPreprocessedTokens.isEmpty()) {
			return Collections.emptyList();
		}

		int startOffset = preprocessedTokens.getFirst().getOffset();
		int endOffset = preprocessedTokens.getLast().getEndOffset();
		return TokenStreamUtils.getTokensBetween(nonPreprocessedTokens, startOffset, endOffset);
	}

	/**
	 * Extracts the attributes from the given tokens. If there are no attributes present in the tokens, this method
	 * returns an empty list. The returned structure looks as follows: the outer list represents the complete list
	 * of all attributes, i.e., all attributes that are declared inside {@code __attribute__((...))}. The inner lists
	 * are each the corresponding tokens of each attribute - the tokens could start with any valid identifier, i.e.,
	 * {@code packed}, {@code aligned}, or e.g. custom attributes in case of Clang.
	 *
	 * @param tokens the tokens to search for {@code __attribute__((...))} lists.
	 * @return a list of the token lists of the attributes.
	 */
	private static List<List<IToken>> getAttributes(List<IToken> tokens) {
		List<Integer> attributeStartIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE);
		if (attributeStartIndices.isEmpty()) {
			return Collections.emptyList();
		}

		List<List<IToken>> attributes = new ArrayList<>();
		for (int attributeStartIndex : attributeStartIndices) {
			// in case we started with `__attribute__((packed))`, we start at the first `packed` token
			int attributeListStartIndex = attributeStartIndex + ATTRIBUTE_LIST_TOKEN_TYPE_SEQUENCE.length;

			// account for nested parenthesis for attributes like `mode(DI)` or `aligned(sizeof(int))`
			int attributeListEndIndex = TokenStreamUtils.findFirstTopLevel(tokens, attributeListStartIndex,
					ETokenType.RPAREN, List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN));
			// skip the attribute list if there is no closing parenthesis for it
			if (attributeListEndIndex == -1) {
				continue;
			}

			// Example: "packed, aligned(8)" becomes [packed] and [aligned, (, 8, )].
			attributes.addAll(TokenStreamUtils.split(tokens.subList(attributeListStartIndex, attributeListEndIndex), ETokenType.COMMA));
		}

		return attributes;
	}

	/**
	 * Searches the end of the given type entity before the semicolon and returns the tokens.
	 */
	private static List<IToken> getEndTokens(ShallowEntity typeEntity) {
		IToken typeEntityEndToken = typeEntity.ownTokens().getLast().getLast();
		// When the entity already ends in a semicolon, no declarators follow it.
		if (typeEntityEndToken.getType() == ETokenType.SEMICOLON) {
			return Collections.emptyList();
		}

		// The shallow parser does not know how many times this entity is declared. To get this information, we
		// assume that the type finishes once the curly braces are closed.

		// From there on, the list of declarations ends at the first semicolon.
		List<IToken> fileTokens = typeEntity.getAllTokensOfFile();
		// Token positions are matched by offset because the entity's token list and the file token
		// list are separate lists.
		int endTokenIndex = TokenStreamUtils.indexOfByOffset(fileTokens, typeEntityEndToken.getOffset());
		int semicolonIndex = TokenStreamUtils.firstTokenMatching(fileTokens, endTokenIndex, ETokenType.SEMICOLON);
		// Includes the entity's last token and excludes the semicolon, e.g. "} a, b" for "} a,
		// b;".
		return fileTokens.subList(endTokenIndex, semicolonIndex);
	}
}
