/*
 * Regenerates the module-hierarchy resource files by asking the `java` launcher for its modules,
 * then running jdeps over each module's public API and writing the sorted, distinct type names it
 * reports into one text file per module.
 */
package eu.galriro.check.framework.typetracker.java;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.conqat.lib.commons.string.StringUtils;

public class ModuleInformationExtractorHelper {

	static void main() throws IOException, InterruptedException {
		Files.createDirectories(new File("src/main/resources/module-hierarchy/").toPath());

		Process listModules = new ProcessBuilder("java", "--list-modules").start();
		// Output is read to the end before waiting, so the child does not block on a full pipe.
		String stdout = IOUtils.toString(listModules.getInputStream(), Charset.defaultCharset());
		listModules.waitFor();
		for (String name : stdout.split("\n")) {
			// Entries may carry "@version"; only the module name before '@' names the file.
			name = StringUtils.getFirstPart(name, '@');

			String base = "src/main/resources/module-hierarchy";

			Path basePath = Paths.get(base);
			Path fullPath = basePath.resolve(name + ".txt");

			// guards against module names that would escape the target directory
			if (!fullPath.startsWith(base)) {
				throw new IllegalStateException("Invalid path specified!");
			}

			Process jdeps = new ProcessBuilder("jdeps", "--api-only", "-verbose", "-m", name)
					.redirectErrorStream(true).start();
			// Error output is merged in, but only indented lines containing " -> " are kept, each
			// giving the trimmed type name left of the arrow.
			List<String> types = IOUtils.readLines(jdeps.getInputStream(), Charset.defaultCharset()).stream()
					.filter(s -> s.startsWith("   ") && s.contains(" -> "))
					.map(s -> StringUtils.getFirstPart(s, " -> ").trim())
					.sorted()
					.distinct()
					.toList();

			try (FileWriter writer = new FileWriter(fullPath.toFile(), StandardCharsets.UTF_8)) {
				IOUtils.writeLines(types, "\n", writer);
			}
		}
	}

}
