// Stand-in written from its callers in this code: the maker's Simulink library is not available.
package org.conqat.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;

/**
 * A Stateflow node that declares data and contains nodes (chart, state).
 *
 * @param <P> the type of the element the container belongs to in the full library
 */
public abstract class StateflowDeclContainerBase<P> extends StateflowNodeBase
		implements IStateflowNodeContainer<StateflowNodeBase> {

	/** The declared data. */
	private final Set<StateflowData> data = new LinkedHashSet<>();

	/** The contained nodes. */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** Returns the declared data. */
	public UnmodifiableSet<StateflowData> getData() {
		return CollectionUtils.asUnmodifiable(data);
	}

	/** Declares data in this container. */
	public void addData(StateflowData stateflowData) {
		data.add(stateflowData);
	}

	/** Returns the contained nodes. */
	public List<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** Adds a node and makes this container its parent. */
	public void addNode(StateflowNodeBase node) {
		node.setParent(this);
		nodes.add(node);
	}
}
