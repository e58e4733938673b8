/*
 * Implements the language feature parser interface for Objective-C++, overriding only the method
 * that reports OBJECTIVE_CPP as its language.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/** Language feature parser for Objective-C++. */
public class ObjectiveCppLanguageFeatureParser implements ILanguageFeatureParser {

	@Override
	public ELanguage getLanguage() {
		return ELanguage.OBJECTIVE_CPP;
	}
}
