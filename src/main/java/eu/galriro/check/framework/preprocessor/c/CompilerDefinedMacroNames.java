package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;

import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Contains the macro names of macros that are expected to be defined by the compiler or the build system, and when
 * possible the realistic contents of these macros.
 */
/* package */ enum CompilerDefinedMacroNames {
	/** Replacement for ISO C99 6.10.8 __TIME__ */
	TIME("__TIME__", " \"12:00:00\""),

	/** Replacement for ISO C99 6.10.8 __DATE__ */
	DATE("__DATE__", " \"Jan  1 2020\""),

	/** Indicates leve of conformance with the ISO C standard */
	STDC_HOSTED("__STDC_HOSTED__", " 1"),

	/** Standard replacement for ISO C99 6.10.3.7 */
	STDC("__STDC__", " 1"),

	/**
	 * Expands to an integer that indicates which version of ISO/IEC 10646 was considered when the compiler accepted a
	 * program with exactly one wide character literal (see Wide-Character Literals), or at the beginning and end of
	 * each contiguous sequence of such literals. The integer is represented in yyyymmL format: the yyyy is the year in
	 * which the version of ISO/IEC 10646 was published, and the mm is a two-digit revision value indicating which month
	 * was last considered.
	 */
	STDC_ISO_10646("__STDC_ISO_10646__", " 201706L"),

	/**
	 * Has the same effect as "#pragma" directive, and the "x" (first argument) is a "STRING" (not a string literal.).
	 * This might allow someone to indirectly insert pragma-like features in the compiler
	 */
	PRAGMA1("_Pragma", "(x) x"),
	/**
	 * {@link #PRAGMA1}
	 */
	PRAGMA2("__pragma", "(x) x"),

	/** Expand file name */
	FILE("__FILE__"),

	/** Expand line number */
	LINE("__LINE__"),

	/** Expands to a decimal integer constant that describes the depth of nesting in the active #include chain. */
	INCLUDE_LEVEL("__INCLUDE_LEVEL__"),

	/**
	 * Expands an integer constant. This counter initially expands to zero, and every occurance of this macro in the TU
	 * causes it to be increased by one, such that the second occurance expands to 1, the third to 2, etc.
	 */
	COUNTER("__COUNTER__", " 0"),

	/** Represents the datatype of the result of "sizeof" on a platform */
	SIZE_TYPE("__SIZE_TYPE__", " long unsigned int"),

	/** Represents the datatype of the result of subtracting one pointer from another. */
	PTRDIFF_TYPE("__PTRDIFF_TYPE__", " long int"),

	/** Represents the datatype of "wchar_t". */
	WCHAR_TYPE("__WCHAR_TYPE__", " int"),

	/** Represents the datatype of "wint_t" which is the type of the value returned from an "btowc" or a "fgetwc". */
	WINT_TYPE("__WINT_TYPE__", " unsigned int"),

	/**
	 * These type macros use fixed LP64-style widths, e.g. long int for 64-bit values, no matter
	 * the target.
	 */
	INTMAX_TYPE("__INTMAX_TYPE__", " long int"),

	UINTMAX_TYPE("__UINTMAX_TYPE__", " long unsigned int"),

	SIG_ATOMIC_TYPE("__SIG_ATOMIC_TYPE__", " int"),

	INT8_TYPE("__INT8_TYPE__", " signed char"),

	INT16_TYPE("__INT16_TYPE__", " short int"),

	INT32_TYPE("__INT32_TYPE__", " int"),

	INT64_TYPE("__INT64_TYPE__", " long int"),

	UINT8_TYPE("__UINT8_TYPE__", " unsigned char"),

	UINT16_TYPE("__UINT16_TYPE__", " short unsigned int"),

	UINT32_TYPE("__UINT32_TYPE__", " unsigned int"),

	UINT64_TYPE("__UINT64_TYPE__", " long unsigned int"),

	INT_LEAST8_TYPE("__INT_LEAST8_TYPE__", " signed char"),

	INT_LEAST16_TYPE("__INT_LEAST16_TYPE__", " short int"),

	INT_LEAST32_TYPE("__INT_LEAST32_TYPE__", " int"),

	INT_LEAST64_TYPE("__INT_LEAST64_TYPE__", " long int"),

	UINT_LEAST8_TYPE("__UINT_LEAST8_TYPE__", " unsigned char"),

	UINT_LEAST16_TYPE("__UINT_LEAST16_TYPE__", " short unsigned int"),

	UINT_LEAST32_TYPE("__UINT_LEAST32_TYPE__", " unsigned int"),

	UINT_LEAST64_TYPE("__UINT_LEAST64_TYPE__", " long unsigned int"),

	INT_FAST8_TYPE("__INT_FAST8_TYPE__", " signed char"),

	INT_FAST16_TYPE("__INT_FAST16_TYPE__", " long int"),

	INT_FAST32_TYPE("__INT_FAST32_TYPE__", " long int"),

	INT_FAST64_TYPE("__INT_FAST64_TYPE__", " long int"),

	UINT_FAST8_TYPE("__UINT_FAST8_TYPE__", " unsigned char"),

	UINT_FAST16_TYPE("__UINT_FAST16_TYPE__", " long unsigned int"),

	UINT_FAST32_TYPE("__UINT_FAST32_TYPE__", " long unsigned int"),

	UINT_FAST64_TYPE("__UINT_FAST64_TYPE__", " long unsigned int"),

	INTPTR_TYPE("__INTPTR_TYPE__", " long int"),

	UINTPTR_TYPE("__UINTPTR_TYPE__", " long unsigned int"),

	/**
	 * An empty text means the macro is defined with an empty replacement list; the check in
	 * getDefinition enforces that match.
	 */
	USER_LABEL_PREFIX("__USER_LABEL_PREFIX__", ""),

	/**
	 * Teamscale-specific built-in, has no content in the macro, will be a number that indicates if the file path of the
	 * file currently being processed matches the pattern in {@code parameterList}.
	 */
	TEAMSCALE_FILE("__TEAMSCALE_FILE_MATCHES", "(regex)"
			+ " Teamscale will match the regex to the current path and evaluate this to 0 or 1."),

	/* Teamscale-specific built-ins indicating the language of the file currently being processed. */
	TEAMSCALE_IS_C("__TEAMSCALE_IS_C__"),
	/**
	 * Built from the name alone, so getDefinition returns null; the value depends on the file
	 * being processed.
	 */
	TEAMSCALE_IS_CPP("__TEAMSCALE_IS_CPP__"),
	TEAMSCALE_IS_OBJECTIVE_C("__TEAMSCALE_IS_OBJECTIVE_C__"),
	TEAMSCALE_IS_OBJECTIVE_CPP("__TEAMSCALE_IS_OBJECTIVE_CPP__"),

	/**
	 * The text after "(file)" is only parsed to give a parameter list; it is never expanded.
	 */
	HAS_INCLUDE("__has_include", "(file)" + " this text is never used (evaluation is implemented in a special function)"),
	HAS_INCLUDE_NEXT("__has_include_next",
			"(file)" + " this text is never used (evaluation is implemented in a special function)"),

	/**
	 * Calling-convention and export keywords expand to nothing, so declarations that use them
	 * still parse.
	 */
	FASTCALL("__fastcall", ""),

	EXPORT("__export", ""),

	FORCE_INLINE("__forceinline", ""),

	C_DECL("_cdecl", ""),

	STDCALL1("_stdcall", ""),

	STDCALL2("__stdcall", ""),

	WINAPI("WINAPI", ""),

	APIENTRY("APIENTRY", ""),

	CALLBACK("CALLBACK", ""),

	STD_METHOD_CALL("STDMETHODCALLTYPE", ""),

	Q_EXPORT("Q_EXPORT", ""),

	DML_C("DML_c", ""),

	DML_CALLBACK("DM_CALLBACK", ""),

	/**
	 * These macros are defined empty so that any use of them disappears.
	 */
	ONE("__1", ""),

	TWO("__2", ""),

	THREE("__3", ""),

	FOUR("__4", ""),

	FIVE("__5", ""),

	SIX("__6", ""),

	SEVEN("__7", ""),

	DM_ENTRY("DM_ENTRY", ""),

	DM_PASCAL("DML_pascal", ""),

	DM_DEFAULT("DML_default", ""),

	IGVPWORD_API("IGVPWORD_API", "");

	public final String macroName;
	private final String macroDefinitionText;
	/**
	 * Null for name-only macros; getDefinition relies on that to return null.
	 */
	private final HashMap<ELanguage, MacroDefinition> macroDefinitionByLanguage;

	/** Constructor for a macro that has variable content/is built-in special and never used as-is (see above). */
	private CompilerDefinedMacroNames(String name) {
		this.macroName = name;
		this.macroDefinitionText = null;
		this.macroDefinitionByLanguage = null;
	}

	/** Constructor for a macro name and definition text. */
	private CompilerDefinedMacroNames(String name, String content) {
		this.macroName = name;
		this.macroDefinitionText = content;
		this.macroDefinitionByLanguage = new HashMap<>();
		// Content may be empty but not null, since an empty string means an empty replacement.
		CCSMAssert.isNotNull(this.macroDefinitionText, "Macro definition text must not be null.");
	}

	/**
	 * Returns the macro definition for the given language and caches the result.
	 */
	public MacroDefinition getDefinition(ELanguage language) {
		// Name-only macros have no fixed definition text and are never parsed.
		if (this.macroDefinitionByLanguage == null) {
			return null;
		}
		// The cache is a plain HashMap without locking; enum constants are shared, so calls from
		// several threads at once can race on it.
		if (this.macroDefinitionByLanguage.containsKey(language)) {
			return this.macroDefinitionByLanguage.get(language);
		}
		// The name is joined directly to the text, so text starting with "(" makes a function-like
		// macro and a leading space makes an object-like one.
		MacroDefinition definition = MacroDefinition.parseMacroDefinition(this.macroName + this.macroDefinitionText,
				CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, language);
		CCSMAssert.isTrue(this.macroName.equals(definition.macroName),
				() -> "Name of compiler-defined macro " + definition.macroName
						+ " does not match expected name " + this.macroName);
		// Empty definition text must give an empty replacement list and non-empty text must not,
		// which catches text that was parsed as part of the macro name.
		CCSMAssert.isTrue(definition.replacementList.isEmpty() == this.macroDefinitionText.isEmpty(),
				() -> "Replacement list of compiler-defined macro "
						+ definition.macroName + " must be empty.");
		this.macroDefinitionByLanguage.put(language, definition);
		return definition;
	}
}
