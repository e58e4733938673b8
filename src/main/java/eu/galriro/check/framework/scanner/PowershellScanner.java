package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for PowerShell.
 */
public class PowershellScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.cLike()
			.ignoreCase().noComments().lineComments("#").blockComment("<#", "#>")
			.identifierCharacters("$", "-").escape('`').quote('"', ETokenType.STRING_LITERAL, true, false, true)
			.quote('\'', ETokenType.STRING_LITERAL, false, true, true).literals("$true $false", "$null").kw("""
			begin break catch class continue data do dynamicparam else elseif end enum exit filter finally for
			foreach from function if in param process return switch throw trap try until using var while workflow
			""");

	/** Constructor. */
	public PowershellScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.POWERSHELL, SYNTAX);
	}

	/** Scans here-strings `@"…"@` and `@'…'@`, whose closing quote starts a line. */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		char quote = charAt(pos + 1);
		if (charAt(pos) != '@' || (quote != '"' && quote != '\'')) {
			return null;
		}
		return emitDelimitedString("\n" + quote + "@", pos + 2);
	}
}
