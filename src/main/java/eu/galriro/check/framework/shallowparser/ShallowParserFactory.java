package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.languages.dart.DartShallowParser;
import eu.galriro.check.framework.shallowparser.languages.kotlin.KotlinShallowParser;
import eu.galriro.check.framework.shallowparser.languages.matlab.MatlabShallowParser;

import java.util.EnumSet;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the shallow parsers for the languages that have one: Kotlin, Dart and Matlab. */
public final class ShallowParserFactory {

	/**
	 * This set must list the same languages as the switch in createParser. Otherwise
	 * supportsLanguage and createParser disagree.
	 */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.KOTLIN, ELanguage.DART,
			ELanguage.MATLAB);

	/** Returns whether a shallow parser exists for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Creates a new shallow parser for the language.
	 *
	 * @throws ShallowParserException if the language has no shallow parser
	 */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		// Each call builds a new parser. Every other language becomes a checked exception rather
		// than null.
		return switch (language) {
		case KOTLIN -> new KotlinShallowParser();
		case DART -> new DartShallowParser();
		case MATLAB -> new MatlabShallowParser();
		default -> throw new ShallowParserException("No shallow parser for language " + language);
		};
	}

	private ShallowParserFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
