package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for plain text: one TEXT_WORD per run of non-white-space characters.
 */
public class TextScanner extends LanguageScannerBase {

	/** Whether `@tag` words and braces get their own types (documentation comments). */
	private final boolean tags;

	/** Constructor. */
	public TextScanner(Reader reader, @Nullable String originId) {
		this(reader, originId, ELanguage.TEXT, false);
	}

	/** Constructor for documentation scanners. */
	/* package */ TextScanner(Reader reader, @Nullable String originId, ELanguage language, boolean tags) {
		super(reader, originId, language, LexicalSyntax.plain());
		this.tags = tags;
	}

	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// Braces are tokens of their own only in documentation mode. In plain text they belong to
		// the word.
		if (tags && (charAt(pos) == '{' || charAt(pos) == '}')) {
			return emit(charAt(pos) == '{' ? ETokenType.LBRACE : ETokenType.RBRACE, pos + 1);
		}
		int end = pos;
		// With tags, a word also stops at a brace. For example, "{@link Foo}" yields LBRACE,
		// DOC_TAG "@link", TEXT_WORD "Foo" and RBRACE.
		while (end < input.length() && !Character.isWhitespace(input.charAt(end))
				&& !(tags && (input.charAt(end) == '{' || input.charAt(end) == '}'))) {
			end++;
		}
		return emit(tags && charAt(pos) == '@' ? ETokenType.DOC_TAG : ETokenType.TEXT_WORD, end);
	}
}
