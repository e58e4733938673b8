/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for files. */
public final class FileSystemUtils {

	private FileSystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Reads the lines of a UTF-8 file into a new mutable list. */
	public static List<String> readLinesUTF8(Path path) throws IOException {
		return new ArrayList<>(List.of(StringUtils.splitLines(Files.readString(path, StandardCharsets.UTF_8))));
	}

	/** Writes the lines joined with line feeds. */
	public static void writeLines(Path path, Collection<String> lines, Charset charset) throws IOException {
		Files.writeString(path, String.join("\n", lines), charset);
	}

	/** Replaces the characters that are not allowed in file names with underscores. */
	public static String toValidFileName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** Returns the extension of the file name (after the last dot), or null if there is none. */
	public static String getFileExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return name.substring(dot + 1);
	}
}
