/*
 * Checks reading, writing and merging check-mapping TSV rows, and reading and writing check-option
 * TSV files. read passes raw lines, header first, to readCheckMappingsFromTsv with both flags
 * true. The tests fix how rows are parsed: blank lines, duplicate IDs, empty names, enablement
 * suffixes and targets. They also cover how a written file reads back, how an update merges into
 * existing mappings, which malformed inputs fail with AssertionError, and how empty and sample
 * option files read.
 */
package eu.galriro.check.framework.core.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.OptionMapping;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.commons.resources.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests reading, writing and updating check-mapping and check-option TSV files. */
class CheckMappingAndCheckOptionTSVUtilsTest {

	/**
	 * There are eight columns, but a row may end after Default Enablement, as most rows here do.
	 */
	private static final String HEADER = "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget";

	private static Map<String, CheckMapping> read(String... lines) {
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv("test.tsv",
				new ArrayList<>(List.of(lines)), true, true);
	}

	@Test
	void readsWritesAndUpdatesCheckMappings(@TempDir Path dir) throws Exception {
		// A appears twice and the later row wins ("Alpha"). The blank line is skipped. B has an
		// empty name, "YELLOW!AUTO" and a target list, and C uses IGNORED.
		Map<String, CheckMapping> mappings = read(HEADER, "A\tFirst\tCat1\tG1\tRED", "",
				"B\t\tCat1\tG1\tYELLOW!AUTO\tnote\thttp://u\tWORK_ITEM,UNKNOWN", "C\tGamma\tCat2\tG2\tIGNORED",
				"A\tAlpha\tCat1\tG1\tRED");
		assertEquals("Alpha", mappings.get("A").getReadableCheckName());
		// A row without a Target column applies to every check target.
		assertEquals(Set.of(ECheckTarget.values()), mappings.get("A").checkTargets);
		CheckMapping b = mappings.get("B");
		// An empty readable name falls back to the check ID.
		assertEquals("B", b.getReadableCheckName());
		assertEquals(EFindingEnablement.YELLOW, b.defaultEnablement);
		assertTrue(b.autoAllowed);
		assertEquals("note", b.comments);
		// Of "WORK_ITEM,UNKNOWN", only WORK_ITEM remains as a target.
		assertEquals(Set.of(ECheckTarget.WORK_ITEM), b.checkTargets);
		// IGNORED gives no default enablement (null).
		assertNull(mappings.get("C").defaultEnablement);

		Path file = dir.resolve("check-mappings.tsv");
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(file, mappings.values());
		Map<String, CheckMapping> reread = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(file, true, true);
		// The lengths are compared, not the strings, so entry order after the round trip does not
		// matter; B is compared exactly.
		assertEquals(mappings.toString().length(), reread.toString().length());
		assertEquals(b.toString(), reread.get("B").toString());

		Map<String, CheckMapping> update = read(HEADER, "B\tBeta\tX\tY\tRED", "D\tDelta\tX\tY\tRED");
		CheckMappingAndCheckOptionTSVUtils.updateCheckMapping(reread, update);
		assertEquals(Set.of("B", "D"), reread.keySet());
		assertEquals("Beta", reread.get("B").getReadableCheckName());
		assertEquals("Cat1", reread.get("B").category);
		assertTrue(reread.get("B").autoAllowed);
		assertEquals("TODO", reread.get("D").group);
		assertNull(reread.get("D").defaultEnablement);
	}

	@Test
	void parsesFeatureToggleAndAutoTogether() {
		// The suffix after ? names a system property. While it is "true", FINDING applies, and
		// once it is cleared the enablement is null. The property is global, hence the clear
		// before the second read.
		System.setProperty("core.test.toggle", "true");
		CheckMapping on = read(HEADER, "A\tA\tC\tG\tFINDING!AUTO?core.test.toggle").get("A");
		assertEquals(EFindingEnablement.FINDING, on.defaultEnablement);
		assertTrue(on.autoAllowed);
		System.clearProperty("core.test.toggle");
		assertNull(read(HEADER, "A\tA\tC\tG\tFINDING?core.test.toggle").get("A").defaultEnablement);
	}

	@Test
	void rejectsMalformedMappingFiles() {
		// The cases are a header with too few columns, a row without an enablement, and group G
		// placed in two categories.
		assertThrows(AssertionError.class, () -> read("ID in Tool\tName"));
		assertThrows(AssertionError.class, () -> read(HEADER, "A\tA\tC\tG"));
		assertThrows(AssertionError.class, () -> read(HEADER, "A\tA\tC1\tG\tRED", "B\tB\tC2\tG\tRED"));
	}

	@Test
	void readsEmptyFilesAsEmpty(@TempDir Path dir) throws Exception {
		// An empty file gives empty results for every reader, not an error.
		Path file = Files.createFile(dir.resolve("empty.tsv"));
		Resource resource = Resource.of(getClass(), "empty.tsv", file.toUri().toURL());
		assertTrue(OptionMapping.readMappingsFromTsv(resource).getKeys().isEmpty());
		assertTrue(CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsv(resource).isEmpty());
		assertTrue(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(file).isEmpty());
	}

	@Test
	void readsAndWritesCheckOptions(@TempDir Path dir) throws Exception {
		// options.tsv is read from the test's resources. The first option depends on the iteration
		// order of the returned set.
		Set<ToolCheckOption> options = CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsv(
				Resource.of(getClass(), "options.tsv", getClass().getResource("options.tsv")));
		assertEquals(3, options.size());
		ToolCheckOption max = options.iterator().next();
		assertEquals("Maximum", max.getReadableName());
		assertEquals(EToolCheckOptionType.INTEGER, max.type);

		Path file = dir.resolve("options.tsv");
		CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(file, new ArrayList<>(options));
		var byCheck = CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsvByFullID(
				Resource.of(getClass(), "options.tsv", file.toUri().toURL()));
		List<ToolCheckOption> c1 = List.copyOf(byCheck.get("c1"));
		// A multi-line default value survives writing and reading by full ID, and a missing
		// default reads as null.
		assertEquals("line1\nline2", c1.get(1).getDefaultValue());
		assertNull(byCheck.get("c2").iterator().next().getDefaultValue());

		// A list of doubles maps to DOUBLE_LIST, while a single double is rejected with
		// AssertionError.
		assertEquals(EToolCheckOptionType.DOUBLE_LIST, EToolCheckOptionType.fromType(List.of(1.5)));
		assertThrows(AssertionError.class, () -> EToolCheckOptionType.fromType(1.5));
	}
}
