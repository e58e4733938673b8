package eu.galriro.check.framework.scanner;

import java.util.EnumSet;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Groups of related languages.
 */
public final class LanguageGroups {

	/** C and the languages derived from it that share its preprocessor. */
	public static final EnumSet<ELanguage> C_AND_DERIVATIVES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/**
	 * The class only holds constants, so construction always throws.
	 */
	private LanguageGroups() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
