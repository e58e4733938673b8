package eu.galriro.check.framework.core;

/**
 * Additional information about an element in the Simulink context, supplied by the host that runs
 * the checks.
 */
public interface SimulinkElementContext {
	// The host's implementation carries the model information; this library reads none of it.
}
