package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Logs the steps of macro expansions (at trace level), one aligned line per step. */
public class MacroExpansionStepsLogger {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Length up to which step descriptions are padded, so that the token texts line up. */
	private static final int MAX_ASSUMED_STEP_LENGTH = 40;

	/** Logs one expansion step, e.g. the replacement of a macro invocation, with the resulting tokens. */
	void logStep(String step, List<IToken> resultTokens) {
		// The guard skips padding and joining the token texts when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			// Step texts are padded so that the "->" and the tokens after it line up.
			LOGGER.trace(step + CPreprocessingUtils.getFillerSpaces(step, MAX_ASSUMED_STEP_LENGTH) + "-> "
					+ TokenStreamTextUtils.concatTokenTexts(resultTokens, " "));
		}
	}
}
