package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Language feature parser for C and C++. */
public class CppLanguageFeatureParser implements ILanguageFeatureParser {

	/** The language handled, C or C++. */
	private final ELanguage language;

	/**
	 * Instances are created only through createParser.
	 */
	private CppLanguageFeatureParser(ELanguage language) {
		this.language = language;
	}

	/** Creates the parser for C++ if {@code isCpp} is true, otherwise the one for C. */
	public static CppLanguageFeatureParser createParser(boolean isCpp) {
		return new CppLanguageFeatureParser(isCpp ? ELanguage.CPP : ELanguage.C);
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns whether the entity (e.g. a type member) is declared static. */
	public boolean isStatic(ShallowEntity entity) {
		// Only the entity's own start tokens are looked at, so a 'static' inside its body or in a
		// child does not count.
		return entity.ownStartTokens().stream().anyMatch(token -> token.getType() == ETokenType.STATIC);
	}
}
