package eu.galriro.check.framework.core.registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Loads check descriptions from Markdown files that lie in the package folder of the check class
 * on the classpath.
 */
public final class CheckDescriptionLoader {

	/**
	 * Returns the UTF-8 text of the file with the given name next to the check class, or empty if
	 * there is none.
	 *
	 * @throws UncheckedIOException if the file cannot be read
	 */
	public static Optional<String> getCheckDescription(Class<?> checkClass, String fileName) {
		// A relative name resolves against the check class's package. Try-with-resources skips
		// closing when the stream is null.
		try (InputStream stream = checkClass.getResourceAsStream(fileName)) {
			if (stream == null) {
				return Optional.empty();
			}
			return Optional.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A missing file gives empty, but one that exists and cannot be read fails here.
			throw new UncheckedIOException("Could not read check description " + fileName, e);
		}
	}

	private CheckDescriptionLoader() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
