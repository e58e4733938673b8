/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map from keys to lists of values, in key insertion order. */
public class ListMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<>();

	/** Constructor. */
	public ListMap() {
		// empty
	}

	/** Copy constructor; copies each list. */
	public ListMap(ListMap<K, V> other) {
		addAll(other);
	}

	/** Adds a value to the list of the key. */
	public void add(K key, V value) {
		getOrCreate(key).add(value);
	}

	/** Adds values to the list of the key. */
	public void addAll(K key, Collection<V> values) {
		getOrCreate(key).addAll(values);
	}

	/** Appends all values of the other map into this map's own lists. */
	public void addAll(ListMap<K, V> other) {
		other.map.forEach(this::addAll);
	}

	/** Returns the keys in insertion order. */
	public Set<K> getKeys() {
		return map.keySet();
	}

	/** Returns the list of the key or an empty list. */
	public List<V> getCollectionOrEmpty(K key) {
		return map.getOrDefault(key, Collections.emptyList());
	}

	private List<V> getOrCreate(K key) {
		return map.computeIfAbsent(key, k -> new ArrayList<>());
	}
}
