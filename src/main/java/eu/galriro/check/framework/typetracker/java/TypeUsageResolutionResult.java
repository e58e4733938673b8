package eu.galriro.check.framework.typetracker.java;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NonNull;

/**
 * Represents the result of resolving a type using some ImportInformation
 */
public sealed interface TypeUsageResolutionResult {

	/** Returns the resolution as a set. An empty set represents {@code NotFound}. */
	UnmodifiableSet<String> toSet();

	/**
	 * Merges this result with another result into a result that represents both results.
	 * <p>
	 * {@link NotFound} merged with anything yields that.
	 * <p>
	 * {@link Accurate} is expected to be returned right away and cannot be merged; doing so throws an
	 * {@link IllegalStateException}.
	 * <p>
	 * {@link Inaccurate} merged with anything is an inaccurate result with both the previous results and the
	 * new ones.
	 * <p>
	 * The goal is to have a single result that represents all of the individual results.
	 * 
	 * @param result the new result
	 * @return a result that represents both results
	 */
	TypeUsageResolutionResult merge(TypeUsageResolutionResult result);

	/** The result was not found at all. */
	public static record NotFound() implements TypeUsageResolutionResult {

		@Override
		public UnmodifiableSet<String> toSet() {
			return CollectionUtils.emptySet();
		}

		@Override
		public TypeUsageResolutionResult merge(TypeUsageResolutionResult result) {
			// NotFound adds nothing, so the other result is returned unchanged, including another
			// NotFound.
			return result;
		}
	}

	/** The result has one precise resolution. */
	public static record Accurate(@NonNull String value) implements TypeUsageResolutionResult {

		@Override
		public UnmodifiableSet<String> toSet() {
			return UnmodifiableSet.of(Set.of(value));
		}

		@Override
		public TypeUsageResolutionResult merge(TypeUsageResolutionResult result) {
			// Always throws, so callers must stop at the first Accurate result instead of merging
			// it.
			throw new IllegalStateException("Should have already returned first result");
		}
	}

	/**
	 * The result cannot resolve precisely, we have different result options.
	 */
	public static final class Inaccurate implements TypeUsageResolutionResult {

		private final UnmodifiableSet<String> value;

		public Inaccurate(Set<String> value) {
			// Copies the input so later changes to the caller's set do not leak in; Set.copyOf
			// also rejects null elements.
			this.value = CollectionUtils.asUnmodifiable(Set.copyOf(value));
			// An empty candidate set is reserved for NotFound, so every Inaccurate holds at least
			// one candidate.
			if (this.value.isEmpty()) {
				throw new IllegalStateException("can't be empty and inaccurate");
			}
		}

		@Override
		public UnmodifiableSet<String> toSet() {
			return value;
		}

		@Override
		public TypeUsageResolutionResult merge(TypeUsageResolutionResult result) {
			return switch (result) {
				case NotFound notFound -> this;
				// An accurate result merged here becomes one more candidate, so this merge never
				// yields Accurate.
				case Accurate accurate -> {
					HashSet<String> returnValue = new HashSet<>(getValue());
					returnValue.add(accurate.value());
					yield new Inaccurate(returnValue);
				}
				case Inaccurate inaccurate -> {
					HashSet<String> returnValue = new HashSet<>(getValue());
					returnValue.addAll(inaccurate.getValue());
					yield new Inaccurate(returnValue);
				}
			};
		}

		public Set<String> getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			// Equality compares the candidate sets, so the order in which results were merged does
			// not matter.
			return o instanceof Inaccurate that && Objects.equals(value, that.value);
		}

		@Override
		public int hashCode() {
			return Objects.hash(value);
		}

		@Override
		public String toString() {
			return "Inaccurate[" + "value=" + value + ']';
		}

	}
}
