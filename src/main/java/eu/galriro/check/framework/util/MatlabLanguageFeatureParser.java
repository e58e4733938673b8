/*
 * Implements the language feature parser interface for Matlab, overriding only the method that
 * reports MATLAB as its language.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/** Language feature parser for Matlab. */
public class MatlabLanguageFeatureParser implements ILanguageFeatureParser {

	@Override
	public ELanguage getLanguage() {
		return ELanguage.MATLAB;
	}
}
