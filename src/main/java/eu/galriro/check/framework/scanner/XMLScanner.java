package eu.galriro.check.framework.scanner;

import java.io.IOException;
import java.io.Reader;

import org.jspecify.annotations.Nullable;

/**
 * Scanner for XML: markup as operators, names as IDENTIFIERs, attribute values as STRING_LITERALs, comments, and
 * character data (also CDATA sections) as XML_TEXT without surrounding white space.
 */
public class XMLScanner extends LanguageScannerBase {

	/** The lexical rules. */
	private static final LexicalSyntax SYNTAX = new LexicalSyntax().ops("< LT > GT / DIV = EQ ? QUESTION ! NOT")
			.blockComment("<!--", "-->").identifierCharacters("", "-.:")
			.quote('"', ETokenType.STRING_LITERAL, false, false, true)
			.quote('\'', ETokenType.STRING_LITERAL, false, false, true);

	/** Whether the scanner is inside a tag. */
	private boolean inTag;

	/** Constructor. */
	public XMLScanner(Reader reader, @Nullable String originId) {
		super(reader, originId, ELanguage.XML, SYNTAX);
	}

	@Override
	public LanguageToken getNextToken() throws IOException {
		// The tag state follows the returned tokens, so text between < and > is scanned as names,
		// operators and values, never as XML_TEXT.
		LanguageToken token = super.getNextToken();
		if (token.getType() == ETokenType.LT) {
			inTag = true;
		} else if (token.getType() == ETokenType.GT) {
			inTag = false;
		}
		return token;
	}

	@Override
	protected @Nullable LanguageToken scanSpecial() {
		// CDATA is checked before the tag state, because it starts with '<' but is character data.
		if (startsWith("<![CDATA[", pos)) {
			int end = input.indexOf("]]>", pos);
			// A closed section includes its ]]>. An unclosed one runs to the end of the input.
			return emit(ETokenType.XML_TEXT, end < 0 ? input.length() : end + 3);
		}
		if (inTag || charAt(pos) == '<') {
			return null;
		}
		int end = input.indexOf('<', pos);
		end = end < 0 ? input.length() : end;
		// White space before the next '<' or the end is dropped. For example, "a \n<b>" yields
		// XML_TEXT "a".
		while (Character.isWhitespace(input.charAt(end - 1))) {
			end--;
		}
		return emit(ETokenType.XML_TEXT, end);
	}
}
