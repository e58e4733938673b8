package eu.galriro.check.framework.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the guideline mapping of a bundled guideline (META-INF/guidelines/demo) and custom ones from the
 * installation's config folder.
 */
class GuidelineMappingTest {

	@Test
	void mapsChecksToRulesOfBundledAndCustomGuidelines() throws Exception {
		// The custom guidelines are in the folder "guidelines" of the installation's config folder.
		System.setProperty("installation.config.dir", new File(getClass().getResource("config").toURI()).getPath());
		GuidelineMapping mapping = GuidelineMapping.getInstance();
		System.clearProperty("installation.config.dir");

		// The bundled folder "incomplete" lacks files and is skipped; the custom "Empty Guide" maps no checks, and the
		// bundled "Zero Guide", whose two TSV files are empty, has no rules.
		List<String> names = mapping.getGuidelines().stream().map(Guideline::readableName).toList();
		assertEquals("Demo Guide", names.getFirst());
		assertEquals(Set.of("Demo Guide", "Zero Guide", "Other Guide", "Empty Guide"), Set.copyOf(names));
		assertEquals(4, names.size());
		assertEquals(1, mapping.getRuleNames("Empty Guide").size());
		assertNull(mapping.getRuleNames("Zero Guide"));
		assertEquals(Set.of(ELanguage.JAVA, ELanguage.KOTLIN), mapping.getGuidelines().getFirst().supportedLanguages());

		RulesetInfo r1 = mapping.getRulesByCheckId().getCollectionOrEmpty("check-a").getFirst();
		assertEquals("Style", r1.category);
		assertEquals(Set.of(ELanguage.JAVA), r1.languages);
		assertTrue(mapping.getRulesByCheckId().getCollectionOrEmpty("check-c").isEmpty());
		// A check is registered only under the languages its rule names.
		assertTrue(mapping.getRulesByCheckId(Set.of(ELanguage.KOTLIN)).getCollectionOrEmpty("check-a").isEmpty());
		assertTrue(mapping.getRulesByCheckId(Set.of(ELanguage.KOTLIN)).getCollectionOrEmpty("check-x").isEmpty());
		assertEquals(Set.of("R1: No goto"),
				mapping.getRulesByGuidelineName("check-a", Set.of(ELanguage.JAVA)).getCollectionOrEmpty("Demo Guide"));

		// Both guidelines have a rule R1; the custom one maps only its own.
		List<RulesetInfo> custom = mapping.getRulesByCheckId().getCollectionOrEmpty("check-x");
		assertEquals(List.of("Other Guide"), custom.stream().map(rule -> rule.rulesetName).toList());

		assertEquals(2, mapping.getRuleNames("Demo Guide").size());
		assertNull(mapping.getRuleNames("Unknown"));
		assertNull(mapping.getRule("Demo Guide", "R2: Short names").orElseThrow().category);
	}
}
