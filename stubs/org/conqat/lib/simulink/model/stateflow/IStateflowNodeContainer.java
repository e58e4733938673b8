// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

/**
 * A Stateflow element that contains nodes (chart, state). Compared by identity.
 *
 * @param <N> the type of the contained nodes
 */
public interface IStateflowNodeContainer<N> {

	/** Returns the parent of this container or null. */
	Object getParent();
}
