// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.util;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;
import org.conqat.lib.simulink.model.SimulinkModel;
import org.conqat.lib.simulink.model.SimulinkOutPort;

/** Helpers for Simulink models. */
public final class SimulinkUtils {

	/**
	 * Would read a model file. Reading model files is beyond this stand-in: it always throws. Build models in code
	 * instead.
	 */
	public static SimulinkModel parseModelFromByteArray(byte[] content, String uniformPath,
			Function<String, ?> relatedModelResolver) throws IOException, SimulinkModelBuildingException {
		// Throws for any content and ignores the resolver, unlike the real Simulink library, which
		// builds a model from the given file content.
		throw new SimulinkModelBuildingException("Cannot read " + uniformPath
				+ ": reading Simulink model files is beyond the stand-in of the Simulink library");
	}

	/** Returns the "Inport" sub-blocks of the given block. */
	public static List<SimulinkBlock> getAllInportPortBlocks(SimulinkBlock block) {
		return getSubBlocksOfType(block, "Inport");
	}

	/** Returns the "Outport" sub-blocks of the given block. */
	public static List<SimulinkBlock> getAllOutportPortBlocks(SimulinkBlock block) {
		return getSubBlocksOfType(block, "Outport");
	}

	private static List<SimulinkBlock> getSubBlocksOfType(SimulinkBlock block, String type) {
		return block.getSubBlocks().stream().filter(subBlock -> type.equals(subBlock.getType())).toList();
	}

	/** Returns the input port of the enclosing subsystem that the given Inport block (parameter "Port") stands for. */
	public static SimulinkInPort resolveInportOfSubsystemInportBlock(SimulinkBlock inportBlock) {
		return new SimulinkInPort(inportBlock.getParameter("Port"));
	}

	/** Returns the output port of the enclosing subsystem that the given Outport block (parameter "Port") stands for. */
	public static SimulinkOutPort resolveOutportOfSubsystemOutportBlock(SimulinkBlock outportBlock) {
		return new SimulinkOutPort(outportBlock.getParameter("Port"));
	}

	private SimulinkUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
