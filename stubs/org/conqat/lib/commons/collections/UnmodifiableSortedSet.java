/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.Comparator;
import java.util.SortedSet;

/** A read-only view of a sorted set. */
public class UnmodifiableSortedSet<E> extends UnmodifiableSet<E> implements SortedSet<E> {

	private static final long serialVersionUID = 1L;

	/** Wraps the set without copying. */
	public UnmodifiableSortedSet(SortedSet<E> set) {
		super(set);
	}

	private SortedSet<E> sorted() {
		return (SortedSet<E>) set;
	}

	@Override
	public Comparator<? super E> comparator() {
		return sorted().comparator();
	}

	@Override
	public UnmodifiableSortedSet<E> subSet(E fromElement, E toElement) {
		return new UnmodifiableSortedSet<>(sorted().subSet(fromElement, toElement));
	}

	@Override
	public UnmodifiableSortedSet<E> headSet(E toElement) {
		return new UnmodifiableSortedSet<>(sorted().headSet(toElement));
	}

	@Override
	public UnmodifiableSortedSet<E> tailSet(E fromElement) {
		return new UnmodifiableSortedSet<>(sorted().tailSet(fromElement));
	}

	@Override
	public E first() {
		return sorted().first();
	}

	@Override
	public E last() {
		return sorted().last();
	}
}
