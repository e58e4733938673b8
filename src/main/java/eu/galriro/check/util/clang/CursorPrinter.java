package eu.galriro.check.util.clang;

import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXSourceLocation;
import eu.galriro.clang.CXString;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.ClangSpellingLocationProperties;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

/**
 * Formats a cursor of a translation unit as one line: kind, spelling, type and location (with
 * the file name for cursors outside the translation unit's main file).
 */
public class CursorPrinter {

	/** The name of the translation unit's main file. */
	private final String mainFileName;

	/** Constructor. */
	public CursorPrinter(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		// The main file is compared by string equality with location file names, so its spelling
		// must match theirs.
		mainFileName = toJavaString(Clang.clang_getTranslationUnitSpelling(translationUnit));
	}

	/** Returns the line describing the cursor, e.g. {@code VarDecl 'x' int @3:5}. */
	public String print(CXCursor cursor) {
		StringBuilder builder = new StringBuilder(
				toJavaString(Clang.clang_getCursorKindSpelling(Clang.clang_getCursorKind(cursor))));
		builder.append(" '").append(toJavaString(Clang.clang_getCursorSpelling(cursor))).append("'");
		String type = toJavaString(Clang.clang_getTypeSpelling(Clang.clang_getCursorType(cursor)));
		// An empty type spelling is left out rather than printed as an empty word.
		if (!type.isEmpty()) {
			builder.append(' ').append(type);
		}
		CXSourceLocation location = Clang.clang_getCursorLocation(cursor);
		try {
			ClangSpellingLocationProperties properties = ClangBinding.getSpellingLocationProperties(location);
			// The " @" comes after the lookup, so a cursor without a location gets no location
			// part at all.
			builder.append(" @");
			// A file spelled differently from the main file name is printed with its name, even if
			// it is the same file.
			if (!properties.getFile().equals(mainFileName)) {
				builder.append(properties.getFile()).append(':');
			}
			builder.append(properties.getLine()).append(':').append(properties.getColumn());
		} catch (IllegalArgumentException e) {
			// no location, e.g. for built-in declarations
		}
		return builder.toString();
	}

	/** Returns the string's text and disposes it. */
	private static String toJavaString(CXString string) {
		// The text is copied into a Java string before the dispose call, which makes the native
		// string unusable.
		String text = Clang.clang_getCString(string);
		Clang.clang_disposeString(string);
		return text;
	}
}
