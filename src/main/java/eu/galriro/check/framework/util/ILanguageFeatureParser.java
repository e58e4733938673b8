package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Common interface of the parsers for language features, which help checks to interpret the
 * entities and tokens of one language. Instances are obtained from {@link LanguageFeatureParser}.
 */
public interface ILanguageFeatureParser {

	/** Returns the language this parser handles. */
	ELanguage getLanguage();
}
