/*
 * Holds a dotted version as an int array and compares it component by component, treating missing
 * trailing components as zero, so 1 and 1.0 compare equal and hash alike. The constructors build
 * or copy the array and reject negative components, and parse turns text into a Version or empty.
 * compareTo is the single ordering that equals, isGreaterOrEqual and isLess all build on.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import com.google.common.base.Preconditions;
import com.google.common.base.Verify;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * A Version object consisting of arbitrarily many integer components. This is a
 * normalized representation for comparison and equality, i.e.
 * 
 * <pre>
 * Version example1 = new Version(1, 0);
 * Version example2 = new Version(1);
 * assert example1.equals(example2);
 * </pre>
 */
/* package */ final class Version implements Comparable<Version> {

    /**
     * Always holds at least one component, each zero or greater; no shown member hands the array
     * out.
     */
    private final int[] components;

    public Version(@NonNull List<Integer> components) {
        Preconditions.checkNotNull(components);
        Preconditions.checkArgument(!components.isEmpty());

        // A null element in the list throws a NullPointerException during unboxing, before
        // verifyPositive runs.
        this.components = components.stream()
                .mapToInt(Integer::intValue).toArray();
        verifyPositive(this.components);
    }

    public Version(int[] components) {
        Preconditions.checkNotNull(components);
        Preconditions.checkArgument(components.length > 0);

        verifyPositive(components);
        // The array is copied so that later changes to the caller's array cannot alter this
        // version.
        this.components = Arrays.copyOf(components, components.length);
    }

    public Version(int firstComponent, int... otherComponents) {
        Preconditions.checkNotNull(otherComponents);

        this.components = new int[otherComponents.length + 1];
        this.components[0] = firstComponent;
        System.arraycopy(otherComponents, 0, this.components, 1, otherComponents.length);

        verifyPositive(this.components);
    }

    public Version(@NonNull Version otherVersion) {
        Preconditions.checkNotNull(otherVersion);

        this.components = Arrays.copyOf(otherVersion.components, otherVersion.components.length);
    }

    private static void verifyPositive(int @NonNull [] numbers) {
        for (int number : numbers) {
            // Zero passes this check; a negative component throws Guava's VerifyException, not
            // IllegalArgumentException.
            Verify.verify(number >= 0, "All version components must be positive integers");
        }
    }

    /**
     * Parses a {@link String} of form "version.component.one.two" into a new
     * {@link Version} object
     */
    public static Optional<Version> parse(@NonNull String value) {
        if (StringUtils.isBlank(value)) {
            return Optional.empty();
        }

        // Empty pieces are kept, so "1..2" or "1." yields an empty string that Integer.parseInt
        // rejects, and the whole parse returns empty rather than skipping the gap; "5.9" becomes
        // [5, 9].
        String[] splitVersion = StringUtils.splitPreserveAllTokens(value, '.');
        try {
            int[] intComponents = Arrays.stream(splitVersion).mapToInt(Integer::parseInt).toArray();
            return Optional.of(new Version(intComponents));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public int compareTo(Version other) {
        int minSize = Math.min(components.length, other.components.length);
        for (int i = 0; i < minSize; i++) {
            int comparison = Integer.compare(components[i], other.components[i]);
            if (comparison != 0) {
                return comparison;
            }
        }
        if (components.length == other.components.length) {
            return 0;
        }

        // Set to 1 when this version is the longer one and flipped to -1 when the other is longer,
        // so the sign always favours the longer version once its tail proves nonzero.
        int compareReturn = 1;
        int[] longerVersion;
        if (components.length > minSize) {
            longerVersion = components;
        } else {
            longerVersion = other.components;
            compareReturn = -1;
        }

        for (int i = minSize; i < longerVersion.length; i++) {
            if (longerVersion[i] != 0) {
                return compareReturn;
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof Version otherVersion) {
            return this.compareTo(otherVersion) == 0;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // trailing zero components are ignored, consistent with equals
        int length = components.length;
        while (length > 1 && components[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(components, length));
    }

    public boolean isGreaterOrEqual(Version other) {
        return this.compareTo(other) >= 0;
    }

    public boolean isLess(Version other) {
        return this.compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return Arrays.stream(components).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }
}
