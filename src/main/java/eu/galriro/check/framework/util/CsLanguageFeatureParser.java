/*
 * Binds C# to the common language feature parser interface and adds no C#-specific helpers.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/** Language feature parser for C#. */
public class CsLanguageFeatureParser implements ILanguageFeatureParser {

	@Override
	public ELanguage getLanguage() {
		return ELanguage.CS;
	}
}
