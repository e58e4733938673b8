/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.ListIterator;

/** A read-only list iterator. */
public class UnmodifiableListIterator<E> implements ListIterator<E> {

	private final ListIterator<E> iterator;

	/** Wraps the iterator. */
	public UnmodifiableListIterator(ListIterator<E> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public E next() {
		return iterator.next();
	}

	@Override
	public boolean hasPrevious() {
		return iterator.hasPrevious();
	}

	@Override
	public E previous() {
		return iterator.previous();
	}

	@Override
	public int nextIndex() {
		return iterator.nextIndex();
	}

	@Override
	public int previousIndex() {
		return iterator.previousIndex();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(E element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(E element) {
		throw new UnsupportedOperationException();
	}
}
