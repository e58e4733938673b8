package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.swift.SwiftPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Creates the preprocessors of the languages in {@link ELanguage#LANGUAGES_WITH_PREPROCESSOR}.
 */
public final class PreprocessorFactory {

	/**
	 * Returns the preprocessor working on a single file for the given language: the local C preprocessor (macros,
	 * pragmas, include directives kept) for the C family, the ABAP preprocessor and the Swift preprocessor with an
	 * empty configuration. Other languages have none.
	 */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {
		// The C family check runs first, so these languages get the C preprocessor whatever the
		// switch below lists.
		if (CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(language)) {
			return Optional.of(new CPreprocessor(language));
		}
		return switch (language) {
		case ABAP -> Optional.of(new AbapPreprocessor());
		case SWIFT -> Optional.of(SwiftPreprocessor.emptyConfigPreprocessor());
		// Callers must handle empty; a language without a preprocessor is not an error here.
		default -> Optional.empty();
		};
	}

	private PreprocessorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
