package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Locale;

/** Language feature parser for ABAP. */
public class AbapLanguageFeatureParser implements ILanguageFeatureParser {

	@Override
	public ELanguage getLanguage() {
		return ELanguage.ABAP;
	}

	/**
	 * Returns the normalized form of an ABAP variable or table name. ABAP names are case
	 * insensitive, so the normalized form is the lower case name.
	 */
	public String normalizeVariable(String name) {
		// Locale.ROOT keeps the result independent of the default locale, e.g. 'I' never becomes a
		// dotless i.
		return name.toLowerCase(Locale.ROOT);
	}
}
