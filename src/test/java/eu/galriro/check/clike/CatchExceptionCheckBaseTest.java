/*
 * Checks CatchExceptionCheckBase with a subclass that reports every caught type as "Caught
 * <type>", including null when a catch names no type. run builds a method entity with one catch
 * statement as its child, plus a second copy of the catch as a top-level statement outside any
 * method. Only the first copy may produce findings. The cases cover Java multi-catch with
 * annotations, modifiers, C++ qualified names and references, and argument-less catches in C# and
 * C++.
 */
package eu.galriro.check.clike;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.core.TestCheckContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/** Tests reading the caught exception types of catch statements in methods. */
class CatchExceptionCheckBaseTest {

	/** Reports every caught type. */
	private static class CaughtTypesCheck extends CatchExceptionCheckBase {
		@Override
		protected boolean createFindingForException(@Nullable String exceptionType, ShallowEntity currentCatch) {
			// Accepting every type makes the findings list show exactly which types the base class
			// extracted.
			return true;
		}

		@Override
		protected String getFindingMessage(@Nullable String exceptionType) {
			// String concatenation turns a null type into the text "Caught null".
			return "Caught " + exceptionType;
		}
	}

	/**
	 * Runs the check on a method whose body is one catch statement (tokens from "catch" to the end), followed by a
	 * top-level catch statement over the same text, which is not inside a method and is ignored.
	 */
	private static List<String> run(ELanguage language, String method, String catchStatement) throws Exception {
		// The catch text is scanned twice in one token list, so both copies get consecutive
		// offsets in the same file.
		List<IToken> tokens = ScannerUtils.getTokens(method + catchStatement + catchStatement, language, "src/File");
		// The catch starts after the tokens of the method prefix. This relies on the prefix
		// scanning to the same number of tokens alone as it does in the full text.
		int catchStart = ScannerUtils.getTokens(method, language, "").size();
		// Subtracting the token count of one catch gives the start of the second copy, which is
		// also the end of the first.
		int catchEnd = tokens.size() - ScannerUtils.getTokens(catchStatement, language, "").size();
		// The method spans from token 0 up to the second copy, so it encloses the first catch but
		// not the top-level one.
		ShallowEntity methodEntity = TestCheckContext.entity(null, EShallowEntityType.METHOD, "method", "m", tokens, 0,
				catchEnd);
		// The returned entity is not needed, because the helper already adds it as a child of the
		// method.
		TestCheckContext.entity(methodEntity, EShallowEntityType.STATEMENT, "catch", null, tokens, catchStart, catchEnd);
		ShallowEntity topLevel = TestCheckContext.entity(null, EShallowEntityType.STATEMENT, "catch", null, tokens,
				catchEnd, tokens.size());
		TestCheckContext context = new TestCheckContext(language, List.of(methodEntity, topLevel));
		CaughtTypesCheck check = new CaughtTypesCheck();
		check.setContext(context);
		check.execute();
		return context.findings;
	}

	@Test
	void reportsEachTypeOfAMultiCatch() throws Exception {
		// The method prefix is 28 characters, so the catch statement starts at offset 28. Both
		// types of the multi-catch share the location of the whole statement.
		assertEquals(List.of("Caught IOException src/File:2-3 [28,100]", "Caught java.sql.SQLException src/File:2-3 [28,100]"),
				run(ELanguage.JAVA, "void m() {\n  try { run(); } ",
						"catch (@SuppressWarnings(\"x\") IOException | java.sql.SQLException e) {\n }\n"));
	}

	@Test
	void skipsModifiersAndFollowsCppScopes() throws Exception {
		// The annotation @A and the modifier final are skipped before the type name.
		assertEquals(List.of("Caught IOException src/File:1-1 [18,51]"),
				run(ELanguage.JAVA, "void m() { try {} ", "catch (@A final IOException e) { }\n"));
		// For C++, const and the reference sign are dropped, while the std:: qualifier stays part
		// of the type.
		assertEquals(List.of("Caught std::exception src/File:1-1 [18,52]"),
				run(ELanguage.CPP, "void m() { try {} ", "catch (const std::exception& e) { }\n"));
	}

	@Test
	void reportsCatchWithoutArguments() throws Exception {
		// A C# catch without parentheses and a C++ catch (...) name no type, so the finding
		// reports null.
		assertEquals(List.of("Caught null src/File:1-1 [18,26]"), run(ELanguage.CS, "void M() { try {} ", "catch { }\n"));
		assertEquals(List.of("Caught null src/File:1-1 [18,32]"), run(ELanguage.CPP, "void m() { try {} ", "catch (...) { }\n"));
	}
}
