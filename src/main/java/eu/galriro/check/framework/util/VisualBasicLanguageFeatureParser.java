package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/** Language feature parser for Visual Basic. */
public class VisualBasicLanguageFeatureParser implements ILanguageFeatureParser {

	/**
	 * The language is the only member; everything else comes from the interface.
	 */
	@Override
	public ELanguage getLanguage() {
		return ELanguage.VB;
	}
}
