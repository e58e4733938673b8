/*
 * Reads a TSV resource into option mappings grouped by check id and writes one group back. The
 * written text must be the header plus one row per mapping, in the order read. A data row with
 * more columns than the header must make reading fail with an AssertionError.
 */
package eu.galriro.check.framework.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.resources.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests reading and writing option mappings. */
class OptionMappingTest {

	@Test
	void readsAndWritesOptionMappings(@TempDir Path dir) throws Exception {
		ListMap<String, OptionMapping> mappings = OptionMapping.readMappingsFromTsv(
				Resource.of(getClass(), "option-mappings.tsv", getClass().getResource("option-mappings.tsv")));
		List<OptionMapping> c1 = mappings.getCollectionOrEmpty("c1");
		assertEquals(List.of("max", "min"), c1.stream().map(mapping -> mapping.optionName).toList());
		// The written content has no trailing newline after the last row.
		assertEquals("Check ID in Tool\tOption Name\nc1\tmax\nc1\tmin", OptionMapping.toTsvFileContent(c1).toString());

		// The row has three columns against the header's two.
		Path file = Files.writeString(dir.resolve("bad.tsv"), "Check ID in Tool\tOption Name\nc1\tmax\tmin\n");
		assertThrows(AssertionError.class,
				() -> OptionMapping.readMappingsFromTsv(Resource.of(getClass(), "bad.tsv", file.toUri().toURL())));
	}
}
