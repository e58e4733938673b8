/*
 * Checks HardCodedLiteralsCheckBase through a small subclass that flags lower-case alphanumeric
 * literals tied to identifiers containing "password". run scans a snippet, puts all its tokens
 * into one top-level statement entity of a TestCheckContext, executes the check and returns the
 * recorded findings. Each finding holds the message, the quoted literal, the path, the line range
 * and the offsets. The cases cover Java assignments, constructor arguments and comparisons, ABAP
 * VALUE and CASE/WHEN, a Python dictionary key, an unsupported language and C# property getters.
 */
package eu.galriro.check.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.TestCheckContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests finding hard-coded literals with a check for hard-coded passwords. */
class HardCodedLiteralsCheckBaseTest {

	/** Flags lower-case alphanumeric literals given to an identifier that names a password. */
	private static class PasswordCheck extends HardCodedLiteralsCheckBase {
		@Override
		protected String getLiteralRegex() {
			// The literal "has space" in the first test gives no finding, which fits this class
			// having no space in it.
			return "[a-z0-9]+";
		}

		@Override
		protected String getFindingsMessageText() {
			return "Hard-coded password";
		}

		@Override
		protected boolean isMatchingIdentifier(IToken token) {
			// The identifier is lower-cased first, so passwordKey, lv_password and Password all
			// match.
			return token.getText().toLowerCase().contains("password");
		}
	}

	private static List<String> run(ELanguage language, String code) throws CheckException {
		List<IToken> tokens = ScannerUtils.getTokens(code, language, "src/File");
		// A single entity spans the whole snippet, so the check sees all statements of the snippet
		// as one.
		TestCheckContext context = new TestCheckContext(language,
				List.of(TestCheckContext.entity(null, EShallowEntityType.STATEMENT, "simple", null, tokens, 0, tokens.size())));
		PasswordCheck check = new PasswordCheck();
		check.setContext(context);
		check.execute();
		return context.findings;
	}

	@Test
	void findsLiteralsAssignedToMatchingIdentifiers() throws CheckException {
		// Offsets are inclusive and cover the quotes: "password = " is 11 characters, so the
		// 8-character "secret" literal spans 11 to 18. The literals "bob" and "has space" produce
		// no finding.
		assertEquals(List.of("Hard-coded password \"secret\" src/File:1-1 [11,18]",
				"Hard-coded password \"k1\" src/File:2-2 [81,84]", "Hard-coded password \"top\" src/File:3-3 [92,96]"),
				run(ELanguage.JAVA, "password = \"secret\"; user = \"bob\"; password = \"has space\";\n"
						+ "passwordKey = new Key(\"k1\");\nif (\"top\" == password) {}"));
	}

	@Test
	void followsLanguageSpecificPatterns() throws CheckException {
		// ABAP findings quote the literal with backticks. The literal 'abc' starts after the 35
		// characters of "DATA lv_password TYPE string VALUE ".
		assertEquals(List.of("Hard-coded password `abc` src/File:1-1 [35,39]",
				"Hard-coded password `x` src/File:2-2 [65,67]"),
				run(ELanguage.ABAP, "DATA lv_password TYPE string VALUE 'abc'.\nCASE lv_password. WHEN 'x'. ENDCASE."));
		// In Python the dictionary key "password" ties the value "xyz" to a matching identifier.
		assertEquals(List.of("Hard-coded password \"xyz\" src/File:1-1 [22,26]"),
				run(ELanguage.PYTHON, "config = {\"password\": \"xyz\"}"));
		// Running the check on Dart fails with a CheckException instead of producing findings.
		assertThrows(CheckException.class, () -> run(ELanguage.DART, "var password = 'abc';"));
	}

	/** A C# getter's literal is attributed to its property, a later method's literal to nothing. */
	@Test
	void attributesOnlyGetterLiteralsToTheProperty() throws CheckException {
		// Both return literals inside the Password getter are reported, including the one in the
		// nested if; "abc" in the later Hint method is not.
		assertEquals(List.of("Hard-coded password \"pw\" src/File:2-2 [51,54]", "Hard-coded password \"x\" src/File:2-2 [66,68]"),
				run(ELanguage.CS, "class A {\n string Password { get { if (a) { return \"pw\"; } return \"x\"; } }\n"
						+ " string Hint() { return \"abc\"; } }"));
	}
}
