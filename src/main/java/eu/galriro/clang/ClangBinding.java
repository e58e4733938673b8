package eu.galriro.clang;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Hand-written additions to the generated libclang binding: visiting children with a Java
 * visitor (through the JNI bridge in {@code clang_visitor.c}) and reading spelling locations.
 */
public final class ClangBinding {

	/**
	 * Byte-to-character offset tables of registered file contents that are not plain ASCII, by
	 * file name. Clang reports UTF-8 byte offsets, callers expect character offsets.
	 */
	private static final Map<String, int[]> CHAR_OFFSETS_BY_FILE = new ConcurrentHashMap<>();

	/** A visitor of the children of a cursor. */
	@FunctionalInterface
	public interface ICursorVisitor {

		/** Visits a cursor and tells whether to break, continue with the siblings or recurse. */
		CXChildVisitResult visit(CXCursor cursor, CXCursor parent);
	}

	/**
	 * Visits the children of the cursor with the visitor. An exception thrown by the visitor
	 * stops the visit and is passed on.
	 */
	public static void visitChildren(CXCursor cursor, ICursorVisitor visitor) {
		// Only the native cursor pointer crosses into C. The visitor object is handed back
		// unchanged to dispatch for each child, and the native return value is ignored.
		visitChildrenNative(CXCursor.getCPtr(cursor), visitor);
	}

	/** Calls {@code clang_visitChildren} with the JNI bridge. */
	private static native long visitChildrenNative(long cursorPtr, Object visitor);

	/** Called from the JNI bridge for each visited cursor; takes ownership of the cursor copies. */
	private static int dispatch(Object visitor, long cursorPtr, long parentPtr) {
		// Both cursors are wrapped with ownership true, so the Java objects free the copies the
		// bridge made. The visit result goes back as its SWIG integer value.
		return ((ICursorVisitor) visitor).visit(new CXCursor(cursorPtr, true), new CXCursor(parentPtr, true))
				.swigValue();
	}

	/**
	 * Returns the spelling location of the source location. The offset is a character offset if
	 * the file's content was registered with {@link #registerFileContent(String, String)}, else a
	 * byte offset.
	 * 
	 * @throws IllegalArgumentException
	 *             if the location has no file
	 */
	public static ClangSpellingLocationProperties getSpellingLocationProperties(CXSourceLocation location) {
		// Natively allocated out-parameters. All four are freed in the finally block, also when
		// the location has no file.
		SWIGTYPE_p_p_void filePointer = Clang.new_CXFilep();
		SWIGTYPE_p_unsigned_int line = Clang.new_uintp();
		SWIGTYPE_p_unsigned_int column = Clang.new_uintp();
		SWIGTYPE_p_unsigned_int offset = Clang.new_uintp();
		try {
			Clang.clang_getSpellingLocation(location, filePointer, line, column, offset);
			SWIGTYPE_p_void file = Clang.CXFilep_value(filePointer);
			// A zero file pointer means no file. The check comes before clang_getFileName so that
			// call never gets a null file.
			if (SWIGTYPE_p_void.getCPtr(file) == 0) {
				throw new IllegalArgumentException("Source location has no file");
			}
			CXString fileName = Clang.clang_getFileName(file);
			String name = Clang.clang_getCString(fileName);
			// The CXString is disposed right after it is copied into a Java string.
			Clang.clang_disposeString(fileName);
			int byteOffset = (int) Clang.uintp_value(offset);
			int[] charOffsets = CHAR_OFFSETS_BY_FILE.get(name);
			// Unregistered files, and offsets past the end of the table, keep the byte offset
			// unchanged.
			int charOffset = charOffsets == null || byteOffset >= charOffsets.length ? byteOffset
					: charOffsets[byteOffset];
			return new ClangSpellingLocationProperties(name, (int) Clang.uintp_value(line),
					(int) Clang.uintp_value(column), charOffset);
		} finally {
			Clang.delete_CXFilep(filePointer);
			Clang.delete_uintp(line);
			Clang.delete_uintp(column);
			Clang.delete_uintp(offset);
		}
	}

	/**
	 * Registers the content of a file that Clang parses, so that offsets in it are given as
	 * character offsets. Plain ASCII content needs no registration.
	 */
	public static void registerFileContent(String fileName, String content) {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		// Equal lengths mean each char took one byte, so byte and char offsets coincide. The
		// removal drops a table left from an earlier registration of this file.
		if (bytes.length == content.length()) {
			CHAR_OFFSETS_BY_FILE.remove(fileName);
			return;
		}
		// One extra slot so the byte offset at the end of the content maps to the content length.
		int[] charOffsets = new int[bytes.length + 1];
		int byteOffset = 0;
		// Steps by code point: a surrogate pair is two chars but four bytes, and all four bytes
		// map to the index of the pair's first char.
		for (int i = 0; i < content.length(); i += Character.charCount(content.codePointAt(i))) {
			int codePoint = content.codePointAt(i);
			// Must match UTF-8 byte lengths. Example: "aé" is 'a' (1 byte) and U+00E9 (2 bytes),
			// giving the table [0, 1, 1, 2].
			int byteLength = codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
			for (int j = 0; j < byteLength; j++) {
				charOffsets[byteOffset++] = i;
			}
		}
		charOffsets[bytes.length] = content.length();
		CHAR_OFFSETS_BY_FILE.put(fileName, charOffsets);
	}

	/** Drops the content registered for the file. */
	public static void unregisterFileContent(String fileName) {
		CHAR_OFFSETS_BY_FILE.remove(fileName);
	}

	/** Prevent instances of this class. */
	private ClangBinding() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
