/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A read-only view of a map. */
public class UnmodifiableMap<K, V> extends AbstractMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<K, V> map;

	/** Wraps the map without copying. */
	public UnmodifiableMap(Map<K, V> map) {
		this.map = Objects.requireNonNull(map);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}

	@Override
	public UnmodifiableSet<K> keySet() {
		return new UnmodifiableSet<>(map.keySet());
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
