package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for PHP.
 */
public class PHPScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ignoreCase().lineComments("#").ops("=== EQEQEQ !== NOTEQEQ")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, true).literals("true false", "null").kw("""
			abstract and array as break callable case catch class clone const continue declare default do echo
			else elseif empty enddeclare endfor endforeach endif endswitch endwhile enum extends final finally fn for
			foreach function global goto if implements include include_once instanceof insteadof interface isset
			list match namespace new or print private protected public readonly require require_once return static
			switch throw trait try unset use var while xor yield
			""");

	/** Constructor. */
	public PHPScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.PHP, SYNTAX);
	}

	/** An open tag, `<?php` before white space or `<?=`. */
	private static final Pattern OPEN_TAG = Pattern.compile("<\\?(?:php(?=\\s|$)|=)", Pattern.CASE_INSENSITIVE);

	/** The start of a heredoc `<<<EOT` or nowdoc `<<<'EOT'`, up to its line break; group 2 is the name. */
	private static final Pattern HEREDOC_START = Pattern.compile("<<<[ \\t]*([\"']?)([A-Za-z_]\\w*)\\1\\r?\\n");

	/** Whether the scanner is outside the PHP tags; null before the first token. */
	private @Nullable Boolean outsideTags;

	/**
	 * Scans the tags, the text outside them, heredocs and nowdocs. Input without an open tag is scanned as code
	 * throughout.
	 */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		Matcher openTag = OPEN_TAG.matcher(input);
		// Only the first call fixes the start mode. If an open tag exists anywhere, the text
		// before it is inline HTML. Otherwise the whole input is code.
		if (outsideTags == null) {
			outsideTags = openTag.find();
		}
		if (outsideTags) {
			// find(pos) resets the matcher and searches from pos, so the matcher built above can
			// be reused here.
			boolean found = openTag.find(pos);
			// An open tag right at pos switches to code. A tag further on only ends the inline
			// text before it.
			if (found && openTag.start() == pos) {
				outsideTags = false;
				return emit(ETokenType.OPEN_TAG, openTag.end());
			}
			int end = found ? openTag.start() : input.length();
			// White space before the next tag is left out. For example, "a \n<?php" at pos 0 emits
			// INLINE_HTML "a" ending at offset 1.
			return emit(ETokenType.INLINE_HTML, pos + input.substring(pos, end).stripTrailing().length());
		}
		// A close tag is only recognized inside the tags and switches back to inline text.
		if (startsWith("?>", pos)) {
			outsideTags = true;
			return emit(ETokenType.CLOSE_TAG, pos + 2);
		}
		// This is a cheap check so the heredoc pattern only runs at a '<'.
		if (charAt(pos) != '<') {
			return null;
		}
		Matcher heredoc = HEREDOC_START.matcher(input).region(pos, input.length());
		if (!heredoc.lookingAt()) {
			return null;
		}
		// The name holds only word characters, so it needs no quoting in the pattern. The closer
		// must start a line after optional blanks, and (?!\w) keeps EOTX from closing EOT.
		Matcher close = Pattern.compile("^[ \\t]*" + heredoc.group(2) + "(?!\\w)", Pattern.MULTILINE).matcher(input)
				.region(heredoc.end(), input.length());
		// Without a closing line, the rest of the input becomes one unterminated string.
		return close.find() ? emit(ETokenType.STRING_LITERAL, close.end())
				: emit(ETokenType.UNTERMINATED_STRING_LITERAL, input.length());
	}
}
