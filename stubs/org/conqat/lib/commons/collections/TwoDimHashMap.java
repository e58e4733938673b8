/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map with two keys. */
public class TwoDimHashMap<K1, K2, V> {

	private final Map<K1, Map<K2, V>> map = new LinkedHashMap<>();

	/** Stores a value, replacing an existing one. */
	public void putValue(K1 firstKey, K2 secondKey, V value) {
		map.computeIfAbsent(firstKey, k -> new LinkedHashMap<>()).put(secondKey, value);
	}

	/** Returns the value or null. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> inner = map.get(firstKey);
		if (inner == null) {
			return null;
		}
		return inner.get(secondKey);
	}

	/** Returns the values stored under the first key, or null if the first key is unknown. */
	public Collection<V> getValuesByFirstKey(K1 firstKey) {
		Map<K2, V> inner = map.get(firstKey);
		if (inner == null) {
			return null;
		}
		return inner.values();
	}
}
