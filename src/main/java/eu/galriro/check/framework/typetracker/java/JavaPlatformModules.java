/*
 * Builds, when the class is first initialised, a map from each JDK platform module name to the
 * type names listed for it in the module-hierarchy resources. Each resource file describes one
 * module, one type per line. The directory is read the same way from a jar or from a plain class
 * path directory.
 */
package eu.galriro.check.framework.typetracker.java;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableMap;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;

/**
 * This class loads the types of the JDK platform modules from the module-hierarchy resources, mapping each module
 * name to the types it contains.
 */
public class JavaPlatformModules {

	public static final UnmodifiableMap<String, UnmodifiableSet<String>> MODULE_TO_IMPORTS = loadModuleFiles();

	private static UnmodifiableMap<String, UnmodifiableSet<String>> loadModuleFiles() {
		try {
			Map<String, UnmodifiableSet<String>> moduleFiles = new HashMap<>();
			URI uri = TypeUsageResolver.class.getResource(MODULE_HIERARCHY_PATH).toURI();
			if ("jar".equals(uri.getScheme())) {
				// A jar URI needs its own zip file system before the directory inside can be
				// listed; try-with-resources closes it after reading.
				try (FileSystem fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap(), null);
					 Stream<Path> list = Files.list(fileSystem.getPath(MODULE_HIERARCHY_PATH))) {
					extractTypesInModule(moduleFiles, list);
				}
			} else {
				try (Stream<Path> list = Files.list(Paths.get(uri))) {
					extractTypesInModule(moduleFiles, list);
				}
			}
			return CollectionUtils.asUnmodifiable(moduleFiles);
		} catch (URISyntaxException | IOException e) {
			// Read failures are rethrown unchecked, so class initialisation fails instead of
			// yielding a partial map.
			throw new AssertionError(e);
		}
	}

	/**
	 * Being a compile-time constant, this is already usable by the static initialiser declared
	 * above it.
	 */
	private static final String MODULE_HIERARCHY_PATH = "/module-hierarchy";

	private static void extractTypesInModule(Map<String, UnmodifiableSet<String>> moduleFiles, Stream<Path> list) throws IOException {
		for (Iterator<Path> it = list.iterator(); it.hasNext(); ) {
			Path file = it.next();
			// For example, "java.sql.txt" becomes the key "java.sql"; repeated lines collapse into
			// one set entry.
			moduleFiles.put(StringUtils.stripSuffix(file.getFileName().toString(), ".txt"),
					CollectionUtils.asUnmodifiable(new HashSet<>(Files.readAllLines(file))));
		}
	}

}
