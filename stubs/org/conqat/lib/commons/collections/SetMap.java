/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A map from keys to sets of values. */
public class SetMap<K, V> {

	private final Map<K, Set<V>> map = new LinkedHashMap<>();

	/** Adds a value to the set of the key. */
	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
	}

	/** Returns whether the key has a set. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns the set of the key or an empty set. */
	public Set<V> getCollectionOrEmpty(K key) {
		return map.getOrDefault(key, Collections.emptySet());
	}
}
