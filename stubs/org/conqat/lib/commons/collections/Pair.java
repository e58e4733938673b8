/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/** An immutable pair of two values. */
public class Pair<S, T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final S first;

	private final T second;

	/** Constructor. */
	public Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Creates a pair. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Pair<?, ?> pair && Objects.equals(first, pair.first)
				&& Objects.equals(second, pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
