package eu.galriro.check.framework.scanner;

import eu.galriro.check.framework.util.tokens.WiaTokenUtils;

import java.io.Reader;
import java.io.StringReader;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Factory for strict and lenient scanners of all supported languages.
 */
public class ScannerFactory {

	/** Private constructor to prevent instantiation. */
	private ScannerFactory() {
		// to prevent instantiation
	}

	/**
	 * Creates a new strict scanner for the given language and input.
	 * 
	 * @see #newLenientScanner(ELanguage, String, String)
	 */
	public static IScanner newScanner(ELanguage language, String input,
			String originId) {
		// The lenient scanner is built first and then wrapped, so strict and lenient scanning
		// share the same per-language construction.
		return strict(newLenientScanner(language, input, originId));
	}

	/**
	 * Creates a new scanner for the given language and input.
	 * 
	 * @see #newLenientScanner(ELanguage, Reader, String)
	 */
	public static ILenientScanner newLenientScanner(ELanguage language,
			String input, String originId) {
		// The whole string is wrapped in a reader, so both input forms end up in the same switch
		// below.
		return newLenientScanner(language, new StringReader(input), originId);
	}

	/**
	 * Creates a new strict scanner for the given language and input.
	 * 
	 * @see #newLenientScanner(ELanguage, Reader, String)
	 */
	public static IScanner newScanner(ELanguage language, Reader reader,
			String originId) {
		return strict(newLenientScanner(language, reader, originId));
	}

	/**
	 * Creates a new scanner for the given {@link ELanguage} and {@link Reader}.
	 * 
	 * @param originId
	 *            file name (or other locator) of the origin from which the
	 *            tokens are scanned.
	 */
	public static ILenientScanner newLenientScanner(ELanguage language,
			Reader reader, @Nullable String originId) {
		// The switch has no default branch, so a language added without a case here falls through
		// to the exception below.
		switch (language) {
		case JAVA:
			return new JavaScanner(reader, originId);
		case CS:
			return new CSScanner(reader, originId);
		case C:
			return newCScanner(reader, originId);
		case CPP:
			return newCppScanner(reader, originId);
		case CPP_MS_CLI:
			return newMsCppCliScanner(reader, originId);
		case VB:
			return new VBScanner(reader, originId);
		case COBOL:
			return new CobolScanner(reader, originId);
		case ABAP:
			return new ABAPScanner(reader, originId);
		case ADA:
			return new AdaScanner(reader, originId);
		// All three natural-language kinds share the TOML scanner and differ only in the token
		// type each one creates.
		case NL_REQUIREMENTS:
			return new TomlScanner<>(reader, originId,
					translateTextEscapes(NLRequirementToken::new));
		case NL_TESTS:
			return new TomlScanner<>(reader, originId,
					translateTextEscapes(NLTestToken::new));
		case NL_ISSUES:
			return new TomlScanner<>(reader, originId,
					translateTextEscapes(NLIssueToken::new));
		case TEXT:
		// ABAP DDIC input gets the plain text scanner, the same as TEXT.
		case ABAP_DDIC:
			return new TextScanner(reader, originId);
		case ABAP_CDS:
			return new AbapCdsScanner(reader, originId);
		case XML:
		// HANA views are tokenized as plain XML.
		case HANA_VIEW:
			return new XMLScanner(reader, originId);
		case PLSQL:
			return new PLSQLScanner(reader, originId);
		case PYTHON:
			return new PythonScanner(reader, originId);
		case TSQL:
			return new TSQLScanner(reader, originId);
		case MATLAB:
			return new MatlabScanner(reader, originId);
		case PHP:
			return new PHPScanner(reader, originId);
		case JAVASCRIPT:
			return new JavaScriptScanner(reader, originId);
		case LINE:
		// Kubernetes input is scanned line by line, the same as LINE.
		case KUBERNETES:
			return new LineScanner(reader, originId);
		case DELPHI:
			return new DelphiScanner(reader, originId);
		case IEC61131:
			return new Iec61131Scanner(reader, originId);
		case FORTRAN:
			return new FortranScanner(reader, originId);
		case XTEND:
			return new XtendScanner(reader, originId);
		case OCAML:
			return new OCamlScanner(reader, originId);
		case SWIFT:
			return new SwiftScanner(reader, originId);
		case GROOVY:
			return new GroovyScanner(reader, originId);
		case SQLSCRIPT:
			return new HanaSQLScriptScanner(reader, originId);
		case OPEN_CL:
			return new OpenCLScanner(reader, originId);
		case RUST:
			return new RustScanner(reader, originId);
		case GOSU:
			return new GosuScanner(reader, originId);
		case OSCRIPT:
			return new OScriptScanner(reader, originId);
		case KOTLIN:
			return new KotlinScanner(reader, originId);
		case JAVADOC:
			return new JavaDocScanner(reader, originId);
		case ABAPDOC:
			return new AbapDocScanner(reader, originId);
		case OBJECTIVE_C:
			return newObjectiveCScanner(reader, originId);
		case OBJECTIVE_CPP:
			return newObjectiveCppScanner(reader, originId);
		case GO:
			return new GoScanner(reader, originId);
		case SIMULINK:
			// Simulink ignores the reader and yields an empty token stream; it gets the language
			// because no token type fixes it.
			return new EmptyTokenStreamScanner(language, originId);
		case POWERSHELL:
			return new PowershellScanner(reader, originId);
		case ESQL:
			return new ESQLScanner(reader, originId);
		case DART:
			return new DartScanner(reader, originId);
		case TOY:
			return new ToyScanner(reader, originId);
		}

		// This is reached only for a language with no case above.
		throw new IllegalArgumentException(
				"Language '" + language + "' not supported.");
	}

	/**
	 * Creates a scanner for C++.
	 */
	private static @NonNull CppAndObjectiveCScannerBase<CPPToken> newCppScanner(
			Reader reader, String originId) {
		// Each C-family variant is an anonymous subclass that picks its token class and its
		// keyword sets; the four flags must stay consistent with that language.
		return new CppAndObjectiveCScannerBase<CPPToken>(reader, originId) {
			@Override
			protected CPPToken token(ETokenType type, long offset,
					int lineNumber, String text) {
				// The token takes the originId captured from the factory argument, not one from
				// the base class.
				return new CPPToken(type, offset, lineNumber, text, originId);
			}

			@Override
			protected boolean supportsObjectiveCKeywords() {
				return false;
			}

			@Override
			protected boolean supportsCppKeywords() {
				return true;
			}

			@Override
			protected boolean supportsMsCliKeywords() {
				return false;
			}

			// Only the pure C scanner enables C keywords; the C++ variants rely on the C++ set
			// instead.
			@Override
			protected boolean supportCKeywords() {
				return false;
			}
		};
	}

	/**
	 * Creates a scanner for C++ with Microsoft CLI extensions.
	 */
	private static @NonNull CppAndObjectiveCScannerBase<CppMsCliToken> newMsCppCliScanner(
			Reader reader, String originId) {
		return new CppAndObjectiveCScannerBase<CppMsCliToken>(reader,
				originId) {
			@Override
			protected CppMsCliToken token(ETokenType type, long offset,
					int lineNumber, String text) {
				return new CppMsCliToken(type, offset, lineNumber, text,
						originId);
			}

			@Override
			protected boolean supportsObjectiveCKeywords() {
				return false;
			}

			@Override
			protected boolean supportsCppKeywords() {
				return true;
			}

			@Override
			protected boolean supportsMsCliKeywords() {
				// Setting both this flag and the C++ keyword flag makes CLI keywords an addition
				// to C++, not a replacement.
				return true;
			}

			@Override
			protected boolean supportCKeywords() {
				return false;
			}

		};
	}

	/**
	 * Creates a scanner for C.
	 */
	private static @NonNull CppAndObjectiveCScannerBase<CToken> newCScanner(
			Reader reader, String originId) {
		return new CppAndObjectiveCScannerBase<CToken>(reader, originId) {
			@Override
			protected CToken token(ETokenType type, long offset, int lineNumber,
					String text) {
				return new CToken(type, offset, lineNumber, text, originId);
			}

			@Override
			protected boolean supportsObjectiveCKeywords() {
				return false;
			}

			@Override
			protected boolean supportsCppKeywords() {
				return false;
			}

			@Override
			protected boolean supportsMsCliKeywords() {
				return false;
			}

			@Override
			protected boolean supportCKeywords() {
				return true;
			}
		};
	}

	/**
	 * Creates a scanner for Objective C.
	 */
	private static @NonNull CppAndObjectiveCScannerBase<ObjectiveCToken> newObjectiveCScanner(
			Reader reader, String originId) {
		return new CppAndObjectiveCScannerBase<ObjectiveCToken>(reader,
				originId) {
			@Override
			protected ObjectiveCToken token(ETokenType type, long offset,
					int lineNumber, String text) {
				return new ObjectiveCToken(type, offset, lineNumber, text,
						originId);
			}

			@Override
			protected boolean supportsObjectiveCKeywords() {
				return true;
			}

			@Override
			protected boolean supportsCppKeywords() {
				return false;
			}

			@Override
			protected boolean supportsMsCliKeywords() {
				return false;
			}

			@Override
			protected boolean supportCKeywords() {
				return false;
			}
		};
	}

	/**
	 * Creates a scanner for Objective C++.
	 */
	private static @NonNull CppAndObjectiveCScannerBase<ObjectiveCppToken> newObjectiveCppScanner(
			Reader reader, String originId) {
		return new CppAndObjectiveCScannerBase<ObjectiveCppToken>(reader,
				originId) {
			@Override
			protected ObjectiveCppToken token(ETokenType type, long offset,
					int lineNumber, String text) {
				return new ObjectiveCppToken(type, offset, lineNumber, text,
						originId);
			}

			@Override
			protected boolean supportsObjectiveCKeywords() {
				// Objective C++ is the only variant that enables both the Objective C and the C++
				// keyword sets.
				return true;
			}

			@Override
			protected boolean supportsCppKeywords() {
				return true;
			}

			@Override
			protected boolean supportsMsCliKeywords() {
				return false;
			}

			@Override
			protected boolean supportCKeywords() {
				return false;
			}
		};
	}

	/**
	 * Creates a version of the given {@link TomlScanner.TokenFactory} that
	 * translates TOML text escape into normal escapes within string literals.
	 */
	private static <T extends Token> TomlScanner.TokenFactory<T> translateTextEscapes(
			TomlScanner.TokenFactory<T> delegate) {
		// The lambda parameter originId is the one the scanner passes in, and it is handed on
		// to the delegate unchanged.
		return (type, offset, lineNumber, text, originId) -> {
			// Only double-quoted literals are translated; single-quoted TOML literals keep their
			// raw text because TOML does not process escapes in them.
			if (type == ETokenType.STRING_LITERAL && text.startsWith("\"")) {
				text = WiaTokenUtils.translateTomlEscapes(text);
			}
			return delegate.createToken(type, offset, lineNumber, text,
					originId);
		};
	}

	/** Enforces strictness for the given scanner. */
	public static IScanner strict(ILenientScanner scanner) {
		// The lenient scanner is wrapped, not copied, so it must not be read from elsewhere
		// afterwards.
		return new StrictScanner(scanner);
	}

}
