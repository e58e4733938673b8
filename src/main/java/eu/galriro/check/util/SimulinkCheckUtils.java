package eu.galriro.check.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionParser;
import eu.galriro.check.matlab.MatlabActionParserException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.findings.location.QualifiedNameLocation;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.conqat.lib.simulink.model.SimulinkModel;
import org.conqat.lib.simulink.util.SimulinkUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Utility class for simulink checks. */
public final class SimulinkCheckUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parses a model from the given binary content via {@link SimulinkUtils} without resolving related models.
	 */
	@VisibleForTesting
	public static SimulinkModel parseModelFromByteArrayWithoutRelatedModels(String uniformPath, byte[] binaryContent)
			throws IOException, SimulinkModelBuildingException {
		// The resolver returns null for every other path, so references to related models are left
		// unresolved.
		return SimulinkUtils.parseModelFromByteArray(binaryContent, uniformPath, otherUniformPath -> null);
	}

	/**
	 * Parses a list of tokens into a {@link MatlabActionAstNode}. If errors occur during parsing, an empty
	 * option is returned and the errors are printed to the logger.
	 *
	 * @param tokens List of tokens to be parsed.
	 * @param location The location to be used for logging the error. Must not be null.
	 * @return A {@link MatlabActionAstNode} of the parsed tokens or an empty option.
	 */
	public static Optional<MatlabActionAstNode> parseMatlabTokens(List<IToken> tokens,
			QualifiedNameLocation location) {
		try {
			// A null parse result is also mapped to an empty Optional, so callers only need to
			// check for presence.
			return Optional.ofNullable(MatlabActionParser.parse(tokens));
		} catch (MatlabActionParserException e) {
			// The location is dereferenced here, so a null location would raise an exception from
			// inside the error handler.
			LOGGER.error("Could not parse tokens to generate MatlabActionAstNode for " + location.toLocationString()
					+ ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Prevent instantiation. */
	private SimulinkCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
