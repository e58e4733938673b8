/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/** A read-only view of a set. */
public class UnmodifiableSet<E> extends AbstractSet<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The wrapped set. */
	protected final Set<E> set;

	/** Wraps the set without copying. */
	public UnmodifiableSet(Set<E> set) {
		this.set = Objects.requireNonNull(set);
	}

	/** Wraps the set. */
	public static <E> UnmodifiableSet<E> of(Set<E> set) {
		return new UnmodifiableSet<>(set);
	}

	@Override
	public Iterator<E> iterator() {
		return Collections.unmodifiableSet(set).iterator();
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public boolean contains(Object object) {
		return set.contains(object);
	}

	@Override
	public String toString() {
		return set.toString();
	}
}
