/*
 * Tokenizes Go with C-like rules plus the `:=` and `<-` operators, true/false/nil literals,
 * backquoted strings, and a keyword list that also holds string, int, bool and byte.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for Go.
 */
public class GoScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike().ops(":= COLON_EQ <- CHANNEL_OPERATOR")
			.literals("true false", "nil").quote('`', ETokenType.STRING_LITERAL, false, false, true).kw("""
			break case chan const continue default defer else fallthrough for func go goto if import interface map
			package range return select struct switch type var string int bool byte
			""");

	/** Constructor. */
	public GoScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.GO, SYNTAX);
	}
}
