package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for shallow parsing. */
public final class ShallowParsingUtils {

	/** Returns the language of the entity's tokens. */
	public static ELanguage getLanguage(ShallowEntity entity) {
		// Uses the entity's first token, so in a file that mixes languages the result is the
		// language where the entity starts.
		return entity.getAllTokensOfFile().get(entity.getStartTokenIndex()).getLanguage();
	}

	private ShallowParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
