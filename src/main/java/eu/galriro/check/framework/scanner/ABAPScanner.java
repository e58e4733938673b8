/*
 * Tokenizes ABAP source by passing a case-insensitive lexical syntax to the shared scanner base.
 * The syntax has star comments in column zero, double-quote line comments, statement dots, three
 * string quote kinds, a few operators and the keywords, where entries such as ge=GTEQ map a
 * keyword to a token type. A scanSpecial hook reads namespaced names such as /NS/NAME as one
 * identifier.
 */
package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for ABAP.
 */
public class ABAPScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = LexicalSyntax.plain()
			.ignoreCase().statementDots().columnZeroComments("*").lineComments("\"")
			.identifierCharacters("", "-").quote('\'', ETokenType.STRING_LITERAL, false, true, false)
			.quote('`', ETokenType.STRING_LITERAL, false, true, false)
			.quote('|', ETokenType.STRING_LITERAL, true, false, false).ops("=> EQGT ** POWER <> NOTEQ").kw("""
			abstract add adjacent aliases all and append appending as ascending assign assigning augmenting
			authority-check begin between binary break-point buffer by call case cast catch changing check class
			class-data class-methods cleanup clear close collect commit comparing components concatenate condense
			constants continue corresponding create data dataset default define definition delete deleting
			descending describe do duplicates dynpro else elseif end endcase endclass enddo endform endfunction
			endif endinterface endloop endmethod endmodule endselect endtry endwhile entities entity eq equiv event
			events exceptions exit export exporting field field-symbols fields final find for form format free from
			function ge=GTEQ get group gt handler hashed if implementation import importing in include index
			inheriting initial insert interface interfaces into is key le=LTEQ line lines load-of-selection loop
			lower lt
			memory message method methods modify module move ne=NOTEQ new not object occurrences of on optional or
			others parameters perform private protected public raise raising range read receiving redefinition ref
			reference refresh replace report return returning rollback screen select selection-screen set shared
			shift sort sorted split standard start-of-selection statics string structure submit switch table tables
			textpool then to transporting try type types unique update upper using value when where while with work
			write
			""");

	/** Constructor. */
	public ABAPScanner(Reader reader, @Nullable String originId) {
		// The syntax is a static constant, so it is built once and shared by every ABAP scanner.
		super(reader, originId, ELanguage.ABAP, SYNTAX);
	}

	/** A namespaced name such as `/NS/NAME`. */
	private static final Pattern NAMESPACE = Pattern.compile("/\\w+/[\\w-]*");

	/**
	 * Runs at the current position pos and only recognises namespaced names; for example,
	 * /ABC/DEF-X matches, with DEF-X taken by the [\w-]* part.
	 */
	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// A cheap first-character check keeps the regex from running at every position.
		if (charAt(pos) != '/') {
			return null;
		}
		// region starts matching at pos, and lookingAt requires the match to begin there without
		// having to reach the end of the input, so in /NS/NAME = x the match stops after NAME.
		Matcher matcher = NAMESPACE.matcher(input).region(pos, input.length());
		// The token end comes from identifierEnd applied to the match end, not the match end
		// itself; with no match, null means no special token here.
		return matcher.lookingAt() ? emit(ETokenType.IDENTIFIER, identifierEnd(matcher.end())) : null;
	}
}
