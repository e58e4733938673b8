/*
 * Implements the language feature parser interface for Python, overriding only the method that
 * reports PYTHON as its language.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/** Language feature parser for Python. */
public class PythonLanguageFeatureParser implements ILanguageFeatureParser {

	@Override
	public ELanguage getLanguage() {
		return ELanguage.PYTHON;
	}
}
