package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * A coding guideline, as described by its {@code guideline.txt}.
 */
public record Guideline(String readableName, Set<ELanguage> supportedLanguages, String author, String releaseDate,
		String description, String infoUrl) {
}
