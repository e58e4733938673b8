package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for JavaDoc comments: words, `@tag` words as DOC_TAG, and braces.
 */
public class JavaDocScanner extends TextScanner {

	/** Constructor. */
	public JavaDocScanner(Reader reader, @Nullable String originId) {
		// Reuses TextScanner with the JAVADOC language and its flag set to true.
		super(reader, originId, ELanguage.JAVADOC, true);
	}
}
