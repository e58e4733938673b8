/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.function.Predicate;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for collections. */
public final class CollectionUtils {

	private CollectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Wraps the list without copying. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Wraps the set without copying. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Wraps the sorted set without copying. */
	public static <T> UnmodifiableSortedSet<T> asUnmodifiable(SortedSet<T> set) {
		return new UnmodifiableSortedSet<>(set);
	}

	/** Wraps the navigable set without copying. */
	public static <T> UnmodifiableNavigableSet<T> asUnmodifiable(NavigableSet<T> set) {
		return new UnmodifiableNavigableSet<>(set);
	}

	/** Wraps the map without copying. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<K, V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns a new map with the same keys and transformed values. */
	public static <K, V, W> Map<K, W> transformMapValues(Map<K, V> map, Function<? super V, ? extends W> function) {
		Map<K, W> result = new HashMap<>();
		map.forEach((key, value) -> result.put(key, function.apply(value)));
		return result;
	}

	/** Returns an empty unmodifiable list. */
	public static <T> UnmodifiableList<T> emptyList() {
		return new UnmodifiableList<>(Collections.emptyList());
	}

	/** Returns an empty unmodifiable set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns a new mutable hash set of the elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		HashSet<T> result = new HashSet<>();
		Collections.addAll(result, elements);
		return result;
	}

	/** Returns a new list of the elements that match, in their order. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns whether all elements match; true for an empty collection. */
	public static <T> boolean allMatch(Collection<T> collection, Predicate<? super T> predicate) {
		return collection.stream().allMatch(predicate);
	}

	/** Returns the index of the first element that matches, or -1. */
	public static <T> int indexOfFirstMatch(List<T> list, Predicate<? super T> predicate) {
		for (int i = 0; i < list.size(); i++) {
			if (predicate.test(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the last element of a non-empty list. */
	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}

	/** Returns some element of a non-empty collection. */
	public static <T> T getAny(Collection<T> collection) {
		return collection.iterator().next();
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns a new set of the elements contained in both collections. */
	public static <T> Set<T> intersectionSet(Collection<T> first, Collection<T> second) {
		Set<T> result = new LinkedHashSet<>(first);
		result.retainAll(second);
		return result;
	}
}
