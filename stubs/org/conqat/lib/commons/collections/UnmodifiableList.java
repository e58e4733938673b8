/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.Objects;

/** A read-only view of a list. */
public class UnmodifiableList<E> extends AbstractList<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<E> list;

	/** Wraps the list without copying. */
	public UnmodifiableList(List<E> list) {
		this.list = Objects.requireNonNull(list);
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public UnmodifiableListIterator<E> listIterator() {
		return new UnmodifiableListIterator<>(list.listIterator());
	}

	@Override
	public String toString() {
		return list.toString();
	}
}
