/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.Collections;
import java.util.Iterator;
import java.util.NavigableSet;

/** A read-only view of a navigable set. */
public class UnmodifiableNavigableSet<E> extends UnmodifiableSortedSet<E> implements NavigableSet<E> {

	private static final long serialVersionUID = 1L;

	/** Wraps the set without copying. */
	public UnmodifiableNavigableSet(NavigableSet<E> set) {
		super(set);
	}

	private NavigableSet<E> navigable() {
		return (NavigableSet<E>) set;
	}

	@Override
	public E lower(E element) {
		return navigable().lower(element);
	}

	@Override
	public E floor(E element) {
		return navigable().floor(element);
	}

	@Override
	public E ceiling(E element) {
		return navigable().ceiling(element);
	}

	@Override
	public E higher(E element) {
		return navigable().higher(element);
	}

	@Override
	public E pollFirst() {
		throw new UnsupportedOperationException();
	}

	@Override
	public E pollLast() {
		throw new UnsupportedOperationException();
	}

	@Override
	public NavigableSet<E> descendingSet() {
		return new UnmodifiableNavigableSet<>(navigable().descendingSet());
	}

	@Override
	public Iterator<E> descendingIterator() {
		return Collections.unmodifiableNavigableSet(navigable()).descendingIterator();
	}

	@Override
	public NavigableSet<E> subSet(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive) {
		return new UnmodifiableNavigableSet<>(navigable().subSet(fromElement, fromInclusive, toElement, toInclusive));
	}

	@Override
	public NavigableSet<E> headSet(E toElement, boolean inclusive) {
		return new UnmodifiableNavigableSet<>(navigable().headSet(toElement, inclusive));
	}

	@Override
	public NavigableSet<E> tailSet(E fromElement, boolean inclusive) {
		return new UnmodifiableNavigableSet<>(navigable().tailSet(fromElement, inclusive));
	}
}
