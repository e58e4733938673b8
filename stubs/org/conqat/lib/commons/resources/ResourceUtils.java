/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Lists resources on the class path. */
public final class ResourceUtils {

	private ResourceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Lists every file below the folder (a path such as "/META-INF/x/") in every class path root, directory or jar.
	 * The paths of the resources start with the folder.
	 */
	public static List<Resource> listResourcesRecursively(Class<?> contextClass, String folder) {
		String relativeFolder = folder.replaceAll("^/+|/+$", "");
		List<Resource> resources = new ArrayList<>();
		try {
			Enumeration<URL> roots = contextClass.getClassLoader().getResources(relativeFolder);
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if ("jar".equals(root.getProtocol())) {
					addJarResources(contextClass, relativeFolder, root, resources);
				} else {
					addDirectoryResources(contextClass, relativeFolder, Paths.get(root.toURI()), resources);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return resources;
	}

	private static void addDirectoryResources(Class<?> contextClass, String folder, Path root,
			List<Resource> resources) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
				String relative = root.relativize(file).toString().replace('\\', '/');
				resources.add(Resource.of(contextClass, "/" + folder + "/" + relative, file.toUri().toURL()));
			}
		}
	}

	private static void addJarResources(Class<?> contextClass, String folder, URL root, List<Resource> resources)
			throws IOException {
		JarURLConnection connection = (JarURLConnection) root.openConnection();
		URL jarUrl = connection.getJarFileURL();
		try (JarFile jar = new JarFile(Paths.get(jarUrl.toURI()).toFile())) {
			for (JarEntry entry : jar.stream().sorted((a, b) -> a.getName().compareTo(b.getName())).toList()) {
				if (!entry.isDirectory() && entry.getName().startsWith(folder + "/")) {
					resources.add(Resource.of(contextClass, "/" + entry.getName(),
							new URL("jar:" + jarUrl + "!/" + entry.getName())));
				}
			}
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
