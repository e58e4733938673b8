package eu.galriro.check.util.clang;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

import eu.galriro.clang.CXUnsavedFile;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;
import eu.galriro.clang.SWIGTYPE_p_void;

/**
 * Holds a Clang translation unit and hands it out. Closing the wrapper disposes the translation
 * unit (and the index and registered file content, if the wrapper parsed it itself).
 */
public class ClangTranslationUnitWrapper implements AutoCloseable {

	/** Options for parsing: keep going after fatal errors. */
	private static final long PARSE_OPTIONS = 0x200;

	/** The translation unit. */
	private final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

	/** The index the translation unit was parsed with, if this wrapper created it. */
	private final @Nullable SWIGTYPE_p_void index;

	/** The name of the parsed file, if this wrapper registered its content. */
	private final @Nullable String fileName;

	/** Wraps the given translation unit; the wrapper becomes its owner. */
	public ClangTranslationUnitWrapper(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		// Only the translation unit is disposed on close; this constructor has no index or file
		// content to release.
		this(translationUnit, null, null);
	}

	private ClangTranslationUnitWrapper(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			@Nullable SWIGTYPE_p_void index, @Nullable String fileName) {
		this.translationUnit = translationUnit;
		this.index = index;
		this.fileName = fileName;
	}

	/**
	 * Parses the given content as the file with the given (uniform) path, which need not exist,
	 * with the given compiler arguments (e.g. {@code -xc++}).
	 */
	public static ClangTranslationUnitWrapper parse(String path, String content, String... arguments) {
		SWIGTYPE_p_void index = Clang.clang_createIndex(0, 0);
		// Creating an index turns on libclang's crash recovery, whose signal handlers take the
		// signals that the JVM handles itself and crash it later.
		Clang.clang_toggleCrashRecovery(0);
		CXUnsavedFile unsavedFile = new CXUnsavedFile();
		unsavedFile.setFilename(path);
		unsavedFile.setContents(content);
		// libclang takes the length in UTF-8 bytes, not chars. For example, "ä" is one char but
		// two bytes.
		unsavedFile.setLength(content.getBytes(StandardCharsets.UTF_8).length);
		// The unsaved file under the same path provides the content, so the path need not exist on
		// disk. The 1 is the number of unsaved files.
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit = Clang.clang_parseTranslationUnit(index, path,
				arguments, arguments.length, unsavedFile, 1, PARSE_OPTIONS);
		// Unregistered on close under the same path.
		ClangBinding.registerFileContent(path, content);
		return new ClangTranslationUnitWrapper(translationUnit, index, path);
	}

	/** @see #translationUnit */
	public SWIGTYPE_p_CXTranslationUnitImpl getTranslationUnit() {
		return translationUnit;
	}

	@Override
	public void close() {
		// The translation unit is disposed before its index, because libclang requires an index to
		// outlive the units created in it.
		Clang.clang_disposeTranslationUnit(translationUnit);
		if (index != null) {
			Clang.clang_disposeIndex(index);
		}
		if (fileName != null) {
			ClangBinding.unregisterFileContent(fileName);
		}
	}
}
