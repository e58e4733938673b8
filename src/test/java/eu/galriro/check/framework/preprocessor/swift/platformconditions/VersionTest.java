/*
 * Checks that Version.parse reads dotted numbers and compares them part by part, and that
 * malformed text gives an empty Optional.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Tests {@link Version}. */
class VersionTest {

	@Test
	void parsesAndComparesNumerically() {
		Version older = Version.parse("5.9").orElseThrow();
		Version newer = Version.parse("5.10").orElseThrow();
		// As text, "5.10" would sort before "5.9". Compared as numbers, the second part 10 exceeds
		// 9.
		assertTrue(newer.compareTo(older) > 0);
		// Missing trailing parts count as zero, so 1.0.0 equals 1 and 1.0.1 exceeds 1.0.
		assertEquals(0, Version.parse("1.0.0").orElseThrow().compareTo(new Version(1)));
		assertTrue(Version.parse("1.0.1").orElseThrow().compareTo(new Version(1, 0)) > 0);
	}

	@Test
	void rejectsMalformedVersions() {
		assertEquals(Optional.empty(), Version.parse("1..2"));
		assertEquals(Optional.empty(), Version.parse(" "));
		assertEquals(Optional.empty(), Version.parse("1.x"));
	}
}
