package eu.galriro.check.framework.util.cpp.alignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

/**
 * Extracts the alignment information of the data members of a type: nested types through the type
 * extractors, variables from the size of their type name.
 */
public final class DataAlignmentInfoExtractorCoordinator {

	/** The extractors for nested type entities. */
	private static final List<TypeEntityAlignmentInfoExtractor> TYPE_EXTRACTORS = List
			.of(new StructAlignmentInfoExtractor());

	/**
	 * Returns one info per data member among the given members (in source order): a nested type
	 * once per object it declares, a variable with the size of its type (times its array
	 * length). Other members, e.g. methods, are skipped.
	 */
	public static List<DataAlignmentInfo> extract(List<ShallowEntity> members, List<IToken> nonPreprocessedTokens,
			int architectureWordSizeInBytes) {
		List<DataAlignmentInfo> infos = new ArrayList<>();
		for (ShallowEntity member : members) {
			// The first applicable extractor wins. Only the struct/class/union extractor is
			// registered.
			Optional<TypeEntityAlignmentInfoExtractor> typeExtractor = TYPE_EXTRACTORS.stream()
					.filter(extractor -> extractor.isApplicable(member)).findFirst();
			if (typeExtractor.isPresent()) {
				TypeEntityAlignmentInfo typeInfo = typeExtractor.get().extract(member, nonPreprocessedTokens,
						architectureWordSizeInBytes);
				// "struct S {...} a, b;" adds two equal entries. A definition that declares no
				// object adds none.
				infos.addAll(Collections.nCopies(typeInfo.numberOfDeclarations(), typeInfo.info()));
			} else if (member.getType() == EShallowEntityType.ATTRIBUTE) {
				// Members that are neither handled types nor attributes, such as methods, add
				// nothing.
				infos.add(extractVariable(member, architectureWordSizeInBytes));
			}
		}
		return infos;
	}

	/** Sizes a variable declaration such as {@code unsigned int a;} or {@code char *b[4];}. */
	private static DataAlignmentInfo extractVariable(ShallowEntity variable, int architectureWordSizeInBytes) {
		List<IToken> tokens = variable.includedTokens();
		int nameIndex = 0;
		// If no token text equals the name, nameIndex ends at the list size and every token
		// becomes part of the type name.
		while (nameIndex < tokens.size() && !tokens.get(nameIndex).getText().equals(variable.getName())) {
			nameIndex++;
		}
		// Joining with spaces and then pulling stars left gives "char*" for the tokens char and *,
		// and "char**" for char, *, *.
		String typeName = TokenStreamTextUtils.concatTokenTexts(tokens.subList(0, nameIndex), " ").replace(" *",
				"*");
		Optional<Integer> size = BinarySizeCheckUtils.determineSizeOfType(typeName, architectureWordSizeInBytes);
		if (size.isEmpty()) {
			// An unsized type makes both size and alignment unknown.
			return new DataAlignmentInfo(variable.getName(), -1, -1);
		}
		int length = 1;
		// Each dimension takes three tokens "[ N ]". The loop stops at the first token after the
		// name that is not "[". For example, int a[2][3] gives length 6.
		for (int i = nameIndex + 1; i + 2 < tokens.size()
				&& tokens.get(i).getType() == ETokenType.LBRACK; i += 3) {
			// a length given by a macro or an expression is unknown
			if (tokens.get(i + 1).getType() != ETokenType.INTEGER_LITERAL) {
				return new DataAlignmentInfo(variable.getName(), -1, -1);
			}
			// Integer.decode reads decimal, 0x hex and leading-zero octal text.
			length *= Integer.decode(tokens.get(i + 1).getText());
		}
		// The alignment is the element size. If the type size is 8, char *b[4] gives size 32 and
		// alignment 8.
		return new DataAlignmentInfo(variable.getName(), size.get() * length, size.get());
	}

	/** Prevent instances of this class. */
	private DataAlignmentInfoExtractorCoordinator() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
