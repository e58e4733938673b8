/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.string.StringUtils;

/** A resource on the class path, identified by its path and URL. */
public final class Resource {

	private final Class<?> contextClass;

	private final String path;

	private final URL url;

	private Resource(Class<?> contextClass, String path, URL url) {
		this.contextClass = contextClass;
		this.path = path;
		this.url = url;
	}

	/** Creates a resource for the path, read from the URL. */
	public static Resource of(Class<?> contextClass, String path, URL url) {
		return new Resource(contextClass, path, url);
	}

	/** Returns the path as given. */
	public String getPath() {
		return path;
	}

	/** Returns the last segment of the path. */
	public String getName() {
		return StringUtils.getLastPart(path, '/');
	}

	/** Returns a fresh mutable list of the lines of the resource, read as UTF-8. */
	public List<String> getLines() {
		try (InputStream stream = url.openStream()) {
			return new ArrayList<>(List.of(StringUtils.splitLines(new String(stream.readAllBytes(), StandardCharsets.UTF_8))));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + path + " of " + contextClass.getName(), e);
		}
	}

	@Override
	public String toString() {
		return path;
	}
}
