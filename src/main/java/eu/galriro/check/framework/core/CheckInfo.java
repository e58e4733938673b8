package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.SequencedMap;

/**
 * Everything known about a loaded check: its class, its mapping (id, name, group, category,
 * enablement), its description, the annotation's languages, parameters, targets and phases, and
 * its options by name in declaration order.
 */
public record CheckInfo(Class<?> checkClass, String id, String readableName, String description, String group,
		String category, EFindingEnablement defaultEnablement, ELanguage[] languages, ECheckParameter[] parameters,
		ECheckTarget[] targets, Class<?>[] phases, SequencedMap<String, ICheckOption<?>> options) {
}
