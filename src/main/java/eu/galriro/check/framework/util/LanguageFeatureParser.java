/*
 * Holds one shared feature parser per supported language in static fields, created once when the
 * class is first used, and maps an ELanguage value to the matching parser. Callers either read a
 * field directly for a known language or call getInstance when the language is only known at run
 * time.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Optional;

/**  
 * Singleton holder for the parsers of all languages.
 *  
 */
public final class LanguageFeatureParser {
    /** Parser instance for Abap. */
    public static final AbapLanguageFeatureParser ABAP = new AbapLanguageFeatureParser();
    /** Parser instance for C++. */
    public static final CppLanguageFeatureParser CPP = CppLanguageFeatureParser.createParser(true);
    /** Parser instance for C. */
    public static final CppLanguageFeatureParser C = CppLanguageFeatureParser.createParser(false);
    /** Parser instance for CSharp. */
    public static final CsLanguageFeatureParser CS = new CsLanguageFeatureParser();
    /** Parser instance for Java. */
    public static final JavaLanguageFeatureParser JAVA = new JavaLanguageFeatureParser();
    /** Parser instance for Matlab. */
    public static final MatlabLanguageFeatureParser MATLAB = new MatlabLanguageFeatureParser();
    /** Parser instance for Python. */
    public static final PythonLanguageFeatureParser PYTHON = new PythonLanguageFeatureParser();
    /** Parser instance for ObjectiveC. */
    public static final ObjectiveCLanguageFeatureParser OBJECTIVE_C = new ObjectiveCLanguageFeatureParser();
    /** Parser instance for ObjectiveCpp. */
    public static final ObjectiveCppLanguageFeatureParser OBJECTIVE_CPP = new ObjectiveCppLanguageFeatureParser();
    /** Parser instance for JavaScript. */
    public static final JavaScriptLanguageFeatureParser JAVASCRIPT = new JavaScriptLanguageFeatureParser();
    /** Parser instance for VB. */
    public static final VisualBasicLanguageFeatureParser VB = new VisualBasicLanguageFeatureParser();

    /**
     * Returns the same static instance on every call for a given language, so callers share parser
     * objects. A null language makes the enum switch throw a NullPointerException.
     */
    public static Optional<ILanguageFeatureParser> getInstance(ELanguage language) {
        ILanguageFeatureParser parser;
        switch (language) {
            case ABAP:
                parser = LanguageFeatureParser.ABAP;
                break;
            // C and C++ use the same parser class but are separate instances, created with true
            // for C++ and false for C, so each case must keep its own field.
            case CPP:
                parser = LanguageFeatureParser.CPP;
                break;
            case C:
                parser = LanguageFeatureParser.C;
                break;
            case CS:
                parser = LanguageFeatureParser.CS;
                break;
            case JAVA:
                parser = LanguageFeatureParser.JAVA;
                break;
            case MATLAB:
                parser = LanguageFeatureParser.MATLAB;
                break;
            case PYTHON:
                parser = LanguageFeatureParser.PYTHON;
                break;
            case OBJECTIVE_C:
                parser = LanguageFeatureParser.OBJECTIVE_C;
                break;
            case OBJECTIVE_CPP:
                parser = LanguageFeatureParser.OBJECTIVE_CPP;
                break;
            case JAVASCRIPT:
                parser = LanguageFeatureParser.JAVASCRIPT;
                break;
            case VB:
                parser = LanguageFeatureParser.VB;
                break;
            // Any ELanguage value without a case here gives an empty Optional instead of an
            // exception, so callers must handle languages that have no feature parser.
            default:
                return Optional.empty();
        }
        return Optional.of(parser);
    }
}
