package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner that yields one TEXT_LINE token (without the line break) per non-blank line.
 */
public class LineScanner extends LanguageScannerBase {

	/** Constructor. */
	public LineScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.LINE, LexicalSyntax.plain());
	}

	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// Moves back to the line start so that leading white space stays in the token. Blank lines
		// never get here, because white space is skipped first.
		pos = lineStart;
		return emit(ETokenType.TEXT_LINE, lineEnd(pos));
	}
}
