// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model;

/** A Simulink model: the root block, known by its uniform path. */
public class SimulinkModel extends SimulinkBlock {

	/** The uniform path of the model file. */
	private final String uniformPath;

	/** Constructor. */
	public SimulinkModel(String uniformPath) {
		super("Model", uniformPath);
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the model file. */
	public String getUniformPath() {
		return uniformPath;
	}
}
