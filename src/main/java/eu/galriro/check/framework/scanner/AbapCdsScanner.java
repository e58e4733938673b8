/*
 * Tokenizes ABAP core data services source on the SQL-like base syntax, adding // line comments, $
 * as an extra identifier character, true, false and null as literals, and the CDS keywords; it
 * adds no scanSpecial hook.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for ABAP core data services.
 */
public class AbapCdsScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.sqlLike().lineComments("//")
			.identifierCharacters("$", "").literals("true false", "null").kw("""
			abstract all and as association between by case cast composition contract custom define distinct else
			end entity extend from function group having hierarchy implemented inner is join key left like many
			method not on one or outer parameters projection provider redirected root select table then to union
			view when where with
			""");

	/** Constructor. */
	public AbapCdsScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.ABAP_CDS, SYNTAX);
	}
}
