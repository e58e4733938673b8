package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for JavaScript.
 */
public class JavaScriptScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ops("=== EQEQEQ !== NOTEQEQ").literals("true false", "null")
			.quote('\'', ETokenType.STRING_LITERAL, true, false, false)
			.quote('`', ETokenType.STRING_LITERAL, true, false, true).kw("""
			async await break case catch class const continue debugger default delete do else export extends
			finally for function if import in instanceof let new of return static super switch this throw try
			typeof var void while with yield
			""");

	/** Constructor. */
	public JavaScriptScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.JAVASCRIPT, SYNTAX);
	}
}
