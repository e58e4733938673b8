package eu.galriro.check.framework.scanner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The languages for which {@link ScannerFactory} creates scanners.
 */
public enum ELanguage {

	/** ABAP. */
	ABAP,
	/** ABAP documentation comments. */
	ABAPDOC,
	/** ABAP core data services. */
	ABAP_CDS,
	/** ABAP data dictionary. */
	ABAP_DDIC,
	/** Ada. */
	ADA,
	/** C. */
	C,
	/** COBOL. */
	COBOL,
	/** C++. */
	CPP,
	/** C++ with Microsoft CLI extensions. */
	CPP_MS_CLI,
	/** C#. */
	CS,
	/** Dart. */
	DART,
	/** Delphi. */
	DELPHI,
	/** Extended SQL. */
	ESQL,
	/** Fortran. */
	FORTRAN,
	/** Go. */
	GO,
	/** Gosu. */
	GOSU,
	/** Groovy. */
	GROOVY,
	/** HANA views (XML). */
	HANA_VIEW,
	/** IEC 61131-3 structured text. */
	IEC61131,
	/** Java. */
	JAVA,
	/** JavaDoc comments. */
	JAVADOC,
	/** JavaScript. */
	JAVASCRIPT,
	/** Kotlin. */
	KOTLIN,
	/** Kubernetes files (line based). */
	KUBERNETES,
	/** Line based text. */
	LINE,
	/** Matlab. */
	MATLAB,
	/** Natural-language issues (TOML). */
	NL_ISSUES,
	/** Natural-language requirements (TOML). */
	NL_REQUIREMENTS,
	/** Natural-language tests (TOML). */
	NL_TESTS,
	/** Objective-C. */
	OBJECTIVE_C,
	/** Objective-C++. */
	OBJECTIVE_CPP,
	/** OCaml. */
	OCAML,
	/** OpenCL. */
	OPEN_CL,
	/** OScript. */
	OSCRIPT,
	/** PHP. */
	PHP,
	/** PL/SQL. */
	PLSQL,
	/** PowerShell. */
	POWERSHELL,
	/** Python. */
	PYTHON,
	/** Rust. */
	RUST,
	/** Simulink (empty token stream). */
	SIMULINK,
	/** SAP HANA SQLScript. */
	SQLSCRIPT,
	/** Swift. */
	SWIFT,
	/** Plain text. */
	TEXT,
	/** Toy language. */
	TOY,
	/** Transact-SQL. */
	TSQL,
	/** Visual Basic. */
	VB,
	/** XML. */
	XML,
	/** Xtend. */
	XTEND;

	/** The languages that have a preprocessor. */
	public static final Set<ELanguage> LANGUAGES_WITH_PREPROCESSOR = Collections
			.unmodifiableSet(EnumSet.of(C, CPP, CPP_MS_CLI, OBJECTIVE_C, OBJECTIVE_CPP, ABAP, SWIFT));
}
