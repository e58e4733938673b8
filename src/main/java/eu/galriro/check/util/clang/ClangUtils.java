package eu.galriro.check.util.clang;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXCursorKind;
import eu.galriro.clang.CXSourceLocation;
import eu.galriro.clang.CXSourceRange;
import eu.galriro.clang.CXString;
import eu.galriro.clang.CXType;
import eu.galriro.clang.CXTypeKind;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.ClangSpellingLocationProperties;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;
import eu.galriro.clang.SWIGTYPE_p_void;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for processing code handled with Clang bindings.
 */
public final class ClangUtils {

	/**
	 * Languages for which the Clang scanner and shallow parser is enabled.
	 * 
	 * @see eu.galriro.check.framework.scanner.ELanguage
	 */
	public static final Set<ELanguage> CLANG_ENABLED_LANGUAGES = EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI,
			ELanguage.C, ELanguage.OBJECTIVE_C);

	/** Flags for diagnostic printing (source location and column). */
	private static final int DIAGNOSTICS_FLAGS = 3;

	/**
	 * Returns a list of all children of the given Clang cursor.
	 */
	public static List<CXCursor> getDirectChildren(CXCursor cursor) {
		// Collects only the first level, because the visitor answers Continue and never Recurse;
		// children keep the order in which Clang visits them.
		List<CXCursor> children = new ArrayList<>();

		ClangBinding.visitChildren(cursor, (childCursor, parent) -> {
			children.add(childCursor);
			return CXChildVisitResult.CXChildVisit_Continue;
		});
		return children;

	}

	/**
	 * Returns a list of all children of a Clang AST cursor with the given kind,
	 * recursively.
	 */
	public static List<CXCursor> findChildrenWithKindRecursively(CXCursor cursor,
			final CXCursorKind cursorKind) {
		final List<CXCursor> matchingCursors = new ArrayList<>();
		// Recurse makes the visitor descend into every subtree, so nested matches are found too,
		// and they come in depth-first pre-order. The root cursor itself is never checked against
		// the kind.
		ClangBinding.visitChildren(cursor, (childCursor, parent) -> {
			if (childCursor.getKind() == cursorKind) {
				matchingCursors.add(childCursor);
			}
			return CXChildVisitResult.CXChildVisit_Recurse;
		});
		return matchingCursors;
	}

	/**
	 * Prints all diagnostics for the passed translation unit to the given stream. Used
	 * primarily for analysing errors from Clang.
	 */
	public static void debugPrintDiagnostics(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			PrintStream out) {
		long numDiagnostics = Clang.clang_getNumDiagnostics(translationUnit);
		// Diagnostics are indexed from 0 to count minus 1, so a translation unit with no
		// diagnostics prints nothing.
		for (long i = 0; i < numDiagnostics; i += 1) {
			SWIGTYPE_p_void diag = Clang.clang_getDiagnostic(translationUnit, i);
			CXString formatted = Clang.clang_formatDiagnostic(diag, DIAGNOSTICS_FLAGS);
			out.println(Clang.clang_getCString(formatted));
			Clang.clang_disposeString(formatted);
			Clang.clang_disposeDiagnostic(diag);
		}
	}

	/**
	 * Prints the translation unit's AST tree to stdout. Used primarily for analysing
	 * Clang AST structures.
	 */
	public static void debugPrintTranslationUnitAST(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		CXCursor topLevelCursor = Clang.clang_getTranslationUnitCursor(translationUnit);
		ClangBinding.visitChildren(topLevelCursor,
				new PrintVisitor(new CursorPrinter(translationUnit), System.out));
	}

	/**
	 * Creates a {@link TextRegionLocation} for a cursor. The {@link Optional} is empty
	 * if the cursor does not start in the main file.
	 */
	public static Optional<TextRegionLocation> createTextRegionLocation(CXCursor cursor) {
		CXSourceRange findingLocationExtent = Clang.clang_getCursorExtent(cursor);
		CXSourceLocation findingLocationStart = Clang.clang_getRangeStart(findingLocationExtent);

		// Cursors that start in an included header or other non-main file are dropped, so the
		// offsets below always refer to the main file.
		if (Clang.clang_Location_isFromMainFile(findingLocationStart) == 0) {
			return Optional.empty();
		}
		ClangSpellingLocationProperties start = ClangBinding
				.getSpellingLocationProperties(findingLocationStart);
		ClangSpellingLocationProperties end = ClangBinding
				.getSpellingLocationProperties(Clang.clang_getRangeEnd(findingLocationExtent));

		// End is taken from the extent's end location, so the region covers the whole cursor and
		// can span several lines.
		return Optional.of(new TextRegionLocation(start.getFile(), start.getOffset(), end.getOffset(),
				start.getLine(), end.getLine()));
	}

	/**
	 * Returns {@link Optional#empty()} if the node of the given cursor is not from the
	 * main file. Retrieves the text for a node and removes line breaks. Concatenates
	 * the string parts in a case when the node contains a line break, e.g.:
	 * 
	 * <pre>
	 * call1(call2(),
	 *       call3())
	 * </pre>
	 * 
	 * @param cursor
	 *            Cursor of the node
	 * @param mainFileContent
	 *            Content of the whole file
	 * @return single-line text of the node, or {@link Optional#empty()} if node is not from the main
	 *         file.
	 */
	public static Optional<String> getCompleteNodeText(CXCursor cursor, String mainFileContent) {

		// Offsets come from the main file, so mainFileContent must be exactly that file's text or
		// substring may cut the wrong text or throw.
		return createTextRegionLocation(cursor).map(textLocation -> {
			String textAtLocation = mainFileContent.substring(textLocation.getRawStartOffset(),
					textLocation.getRawEndOffset());
			// concatenate string parts when line break
			return StringUtils.replaceLineBreaks(textAtLocation, "");
		});

	}

	/**
	 * Resolves any typedefs recursively with the underlying type. Returns the
	 * given {@link CXType} if no typedef can be resolved.
	 */
	public static CXType resolveTypedefs(CXType type) {
		CXType resolvedType = type;
		// Loops because a typedef may name another typedef. For example, A to B to int resolves in
		// two steps. A non-typedef input is returned unchanged.
		while (resolvedType.getKind() == CXTypeKind.CXType_Typedef) {
			resolvedType = Clang.clang_getTypedefDeclUnderlyingType(Clang.clang_getTypeDeclaration(resolvedType));
		}
		return resolvedType;
	}

	/**
	 * Extracts an operator-string for a binary operator cursor. Binary operator cursors have two child cursors,
	 * e.g. the left/right operand. The operator string is the text between those child cursors.
	 * The [completeFileText] is assumed to be the complete text of the file the operatorCursor is a part of,
	 * so [completeFileText].length has to be the same that the filesize of said file.
	 */
	public static Optional<String> getOperatorText(CXCursor operatorCursor, String completeFileText) {
		// The two operand lookups below rely on the cursor having at least two direct children;
		// other cursor kinds are rejected here.
		CCSMAssert.isTrue(isBinaryOperatorOrCompoundAssignment(operatorCursor),
				() -> "Cursor must be of kind CXCursor_BinaryOperator or CXCursor_CompoundAssignOperator to use this method. "
						+ "It was " + Clang.clang_getCursorKind(operatorCursor).toString() + " instead.");

		List<CXCursor> children = getDirectChildren(operatorCursor);

		// The operator lies between the end of the left operand and the start of the right
		// operand.
		CXSourceLocation startLocation = Clang.clang_getRangeEnd(Clang.clang_getCursorExtent(children.get(0)));
		CXSourceLocation endLocation = Clang.clang_getRangeStart(Clang.clang_getCursorExtent(children.get(1)));

		// Operands expanded from macros or headers have offsets outside completeFileText, so they
		// yield empty.
		if (Clang.clang_Location_isFromMainFile(startLocation) == 0
				|| Clang.clang_Location_isFromMainFile(endLocation) == 0) {
			return Optional.empty();
		}

		ClangSpellingLocationProperties start = ClangBinding.getSpellingLocationProperties(startLocation);
		ClangSpellingLocationProperties end = ClangBinding.getSpellingLocationProperties(endLocation);

		// No text between the operands
		if (start.getOffset() >= end.getOffset()) {
			return Optional.empty();
		}

		String operatorText = completeFileText.substring(start.getOffset(), end.getOffset());

		/*
		 * Operator text could be defined over multiple lines, therefore replace all line breaks
		 * with " " and then trim the resulting String.
		 */
		operatorText = StringUtils.replaceLineBreaks(operatorText, ' ').trim();
		return Optional.of(operatorText);
	}

	/**
	 * Returns a Clang Cursor for the given Token. Returns empty Optional when no Cursor is found
	 * for the given Token.
	 */
	public static Optional<CXCursor> getCursorForToken(IToken token, CXCursor rootCursor) {
		// Token end offsets are inclusive, so 1 is added for the exclusive end. For example, a
		// token at 10..12 becomes [10, 13).
		return getCursorForStartEndOffset(token.getOffset(), token.getEndOffset() + 1, rootCursor);
	}

	/**
	 * Returns a Clang Cursor for the given Offset in form [startOffset, endOffset).
	 * Returns empty Optional when no Cursor is found.
	 */
	private static Optional<CXCursor> getCursorForStartEndOffset(
			int inclusiveStartOffset,
			int exclusiveEndOffset,
			CXCursor rootCursor) {
		List<CXCursor> matches = new ArrayList<>();

		ClangBinding.visitChildren(rootCursor, (childCursor, parent) -> {
			CXSourceRange extent = Clang.clang_getCursorExtent(childCursor);
			// Cursors of included headers have offsets of other files and are passed over.
			if (Clang.clang_Location_isFromMainFile(Clang.clang_getRangeStart(extent)) == 0) {
				return CXChildVisitResult.CXChildVisit_Continue;
			}
			try {
				int cursorStartOffset = ClangBinding.getSpellingLocationProperties(Clang.clang_getRangeStart(extent))
						.getOffset();
				int cursorEndOffset = ClangBinding.getSpellingLocationProperties(Clang.clang_getRangeEnd(extent))
						.getOffset();
				// Children are visited in source order, so once a cursor starts after the token,
				// no later cursor can contain it and the search stops.
				if (cursorStartOffset > inclusiveStartOffset) {
					return CXChildVisitResult.CXChildVisit_Break;
				}
				// A cursor ending before the token's end cannot contain it, and neither can its
				// children, so the subtree is skipped.
				if (cursorEndOffset < exclusiveEndOffset) {
					return CXChildVisitResult.CXChildVisit_Continue;
				}
				// Reaching this point means the start is at or before the token start and the end
				// is at or after the token end. A match therefore has exactly the token's extent,
				// and the first one found stops the search.
				if (cursorStartOffset >= inclusiveStartOffset && cursorEndOffset <= exclusiveEndOffset) {
					matches.add(childCursor);
					return CXChildVisitResult.CXChildVisit_Break;
				}
			} catch (RuntimeException e) {
				// Spelling locations that cannot be resolved stop the search
				return CXChildVisitResult.CXChildVisit_Break;
			}
			// The cursor encloses the token but is wider, so a tighter cursor is searched among
			// its children.
			return CXChildVisitResult.CXChildVisit_Recurse;
		});

		// At most one match is ever added, because adding is followed by Break.
		return matches.stream().findAny();
	}

	/**
	 * Returns true if the passed cursor is either of kind CXCursor_BinaryOperator or of kind
	 * CXCursor_CompoundAssignOperator.
	 */
	public static boolean isBinaryOperatorOrCompoundAssignment(CXCursor cursor) {
		CXCursorKind cursorKind = Clang.clang_getCursorKind(cursor);
		return cursorKind == CXCursorKind.CXCursor_BinaryOperator
				|| cursorKind == CXCursorKind.CXCursor_CompoundAssignOperator;
	}

	/** Prevent instances of this class. */
	private ClangUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
