package eu.galriro.check.framework.util.cpp.alignment;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Alignment information of a type entity, with the number of objects its definition declares
 * (e.g. 2 for {@code struct S {...} a, b;}) and the last token before its terminating semicolon.
 */
public record TypeEntityAlignmentInfo(ShallowEntity typeEntity, ContainerTypeDataAlignmentInfo info,
		int numberOfDeclarations, IToken lastRelevantToken) {
	// record
}
