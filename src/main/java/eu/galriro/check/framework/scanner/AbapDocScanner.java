package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for ABAP Doc comments: words, `@tag` words as DOC_TAG, and braces.
 */
public class AbapDocScanner extends TextScanner {

	/** Constructor. */
	public AbapDocScanner(Reader reader, @Nullable String originId) {
		// Tokens carry ELanguage.ABAPDOC; the final true is passed to TextScanner unchanged.
		super(reader, originId, ELanguage.ABAPDOC, true);
	}
}
