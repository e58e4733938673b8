/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.ArrayList;
import java.util.List;

/** A list of pairs, stored as two parallel lists. */
public class PairList<S, T> {

	private final List<S> firstList = new ArrayList<>();

	private final List<T> secondList = new ArrayList<>();

	/** Adds a pair. */
	public void add(S first, T second) {
		firstList.add(first);
		secondList.add(second);
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstList.size();
	}

	/** Returns the second value of the pair at the index. */
	public T getSecond(int index) {
		return secondList.get(index);
	}

	/** Returns a copy of the list of second values. */
	public List<T> getSecondList() {
		return new ArrayList<>(secondList);
	}
}
