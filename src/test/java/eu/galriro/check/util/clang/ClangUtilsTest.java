/*
 * Tests ClangUtils on C code parsed by libclang through ClangTranslationUnitWrapper. A helper
 * parses the code as src/test.c and passes the wrapper and translation-unit cursor to a lambda. It
 * closes the wrapper once the lambda returns, so cursors are used only inside it. Tests cover
 * child lookup, diagnostics, AST printing, source regions and texts, operator text, typedef
 * resolution and mapping scanner tokens back to cursors.
 */
package eu.galriro.check.util.clang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BiConsumer;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;

/** Tests {@link ClangUtils} on code parsed by libclang. */
class ClangUtilsTest {

	/** Parses the C code and hands the wrapper and the root cursor to the action. */
	private static void withC(String code, BiConsumer<ClangTranslationUnitWrapper, CXCursor> action) {
		// try-with-resources closes the wrapper even when an assertion inside the action fails.
		try (ClangTranslationUnitWrapper wrapper = ClangTranslationUnitWrapper.parse("src/test.c", code)) {
			action.accept(wrapper, Clang.clang_getTranslationUnitCursor(wrapper.getTranslationUnit()));
		}
	}

	/** Returns the first cursor of the kind below the root. */
	private static CXCursor first(CXCursor root, CXCursorKind kind) {
		// getFirst throws NoSuchElementException when no cursor of the kind exists.
		return ClangUtils.findChildrenWithKindRecursively(root, kind).getFirst();
	}

	@Test
	void childrenDirectAndRecursive() {
		withC("int f(int a) { return a; }\nint g(int b) { int c = b; return c; }", (wrapper, root) -> {
			List<CXCursor> children = ClangUtils.getDirectChildren(root);
			// The two direct children are the function declarations f and g.
			assertEquals(2, children.size());
			assertEquals(CXCursorKind.CXCursor_FunctionDecl, children.get(1).getKind());
			// The three references are a in f and b and c in g; there is no if statement.
			assertEquals(3, ClangUtils.findChildrenWithKindRecursively(root, CXCursorKind.CXCursor_DeclRefExpr)
					.size());
			assertEquals(0, ClangUtils.findChildrenWithKindRecursively(root, CXCursorKind.CXCursor_IfStmt).size());
			// an exception of the visitor stops the walk and reaches the caller
			assertThrows(IllegalStateException.class, () -> ClangBinding.visitChildren(root, (cursor, parent) -> {
				throw new IllegalStateException();
			}));
		});
	}

	@Test
	void diagnosticsAndAstPrinting() {
		withC("int f(int a) {\n  return a;\n}\nint g(int, ) { }\n", (wrapper, root) -> {
			ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
			ClangUtils.debugPrintDiagnostics(wrapper.getTranslationUnit(), new PrintStream(diagnostics));
			assertTrue(diagnostics.toString().startsWith("src/test.c:4:12: error: expected parameter declarator"),
					diagnostics::toString);

			ByteArrayOutputStream ast = new ByteArrayOutputStream();
			// The AST printer writes to System.out, so output goes to a buffer and the stream is
			// restored in finally for the code that runs later.
			PrintStream systemOut = System.out;
			System.setOut(new PrintStream(ast));
			try {
				ClangUtils.debugPrintTranslationUnitAST(wrapper.getTranslationUnit());
			} finally {
				System.setOut(systemOut);
			}
			// Each line shows kind, quoted spelling, type and line:column, indented two spaces per
			// nesting level.
			assertTrue(ast.toString().startsWith("FunctionDecl 'f' int (int) @1:5\n  ParmDecl 'a' int @1:11\n"
					+ "  CompoundStmt '' @1:14\n    ReturnStmt '' @2:3\n"), ast::toString);
		});
	}

	@Test
	void textRegionAndNodeText() {
		String code = "int f(int a, int b) {\n  return a +\n b;\n}\n";
		withC(code, (wrapper, root) -> {
			CXCursor plus = first(root, CXCursorKind.CXCursor_BinaryOperator);
			// The region starts at a and ends at the offset of the semicolon, right after b,
			// across the line break.
			TextRegionLocation location = ClangUtils.createTextRegionLocation(plus).orElseThrow();
			assertEquals(code.indexOf("a +"), location.getRawStartOffset());
			assertEquals(code.indexOf(";"), location.getRawEndOffset());
			// The node text is a + b, not the source text with its line break.
			assertEquals("a + b", ClangUtils.getCompleteNodeText(plus, code).orElseThrow());
			assertEquals("+", ClangUtils.getOperatorText(plus, code).orElseThrow());
		});
	}

	@Test
	void operatorTextOfCompoundAssignmentAfterNonAsciiTextOrInMacro() {
		// The comment holds non-ASCII letters, so past it UTF-8 byte offsets and Java string
		// indices differ. ADD places a + inside a macro expansion.
		String code = "// Größe\n#define ADD(x) x + 1\nvoid f(int x) { x += 2; x = x * 2; x = ADD(x); }\n";
		withC(code, (wrapper, root) -> {
			assertEquals("+=", ClangUtils
					.getOperatorText(first(root, CXCursorKind.CXCursor_CompoundAssignOperator), code).orElseThrow());
			List<CXCursor> operators = ClangUtils.findChildrenWithKindRecursively(root,
					CXCursorKind.CXCursor_BinaryOperator);
			// In tree order the binary operators are the assignment x = x * 2, then x * 2, then x
			// = ADD(x), then the + from ADD; only the + gives an empty text.
			assertEquals("*", ClangUtils.getOperatorText(operators.get(1), code).orElseThrow());
			assertTrue(ClangUtils.getOperatorText(operators.get(3), code).isEmpty());
			// A cursor that is not an operator fails an assertion.
			assertThrows(AssertionError.class,
					() -> ClangUtils.getOperatorText(first(root, CXCursorKind.CXCursor_FunctionDecl), code));
		});
	}

	@Test
	void typedefsResolved() {
		withC("typedef int myint;\ntypedef myint other;\nother v;\n", (wrapper, root) -> {
			CXCursor variable = first(root, CXCursorKind.CXCursor_VarDecl);
			// Two typedef levels resolve down to the int kind.
			assertEquals(CXTypeKind.CXType_Int,
					ClangUtils.resolveTypedefs(Clang.clang_getCursorType(variable)).getKind());
		});
	}

	@Test
	void cursorForToken() {
		String code = "#include <stdio.h>\nint f(int a, int b) { return a + b; }\n";
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.C, "src/test.c");
		withC(code, (wrapper, root) -> {
			// The last tokens are b, ; and }, so b is the third from the end.
			IToken b = tokens.get(tokens.size() - 3);
			assertEquals("b", b.getText());
			CXCursor cursor = ClangUtils.getCursorForToken(b, root).orElseThrow();
			// The cursor found for b is an UnexposedExpr.
			assertEquals(CXCursorKind.CXCursor_UnexposedExpr, cursor.getKind());
			// The first token, the # of the include, has no cursor.
			assertTrue(ClangUtils.getCursorForToken(tokens.getFirst(), root).isEmpty());
			// a cursor of the included header has no location in the main file
			assertTrue(ClangUtils.getCompleteNodeText(ClangUtils.getDirectChildren(root).getFirst(), code).isEmpty());
		});
	}
}
