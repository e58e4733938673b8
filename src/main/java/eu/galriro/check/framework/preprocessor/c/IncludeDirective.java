package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Abstraction of an include/include_next/import C/C++ preprocessor directive.
 * The matching is performed on the text of a #include/#include_next/#import token.
 */
public class IncludeDirective {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The type of directive encountered (#include_next is a GNU / Clang extension) */
	public enum IncludeDirectiveType {
		INCLUDE, IMPORT, INCLUDE_NEXT
	}

	/** The type of the directive. */
	private final IncludeDirectiveType type;

	/** The file path of the include directive */
	private final @NonNull String includedFilePath;

	/** <code>true</code> if the path of the include directive is written enclosed in quotes, <code>false</code> otherwise */
	private final boolean usesQuotes;

	/** If <code>true</code> #include_next directives are treated as #include */
	private final boolean ignoreIncludeNext;

	/**
	 * Creates an IncludeDirective instance from the passed token.
	 *
	 * @param token
	 * 	The token to create an IncludeDirective for.
	 * @return
	 * 	An IncludeDirective instance or an empty Optional if the token does not represent
	 * 	a valid include/include_next/import directive.
	 */
	public static Optional<IncludeDirective> createFromToken(IToken token) {
		// Passes true so that a directive whose included path cannot be determined is logged as a
		// warning before it is dropped.
		return createIncludeDirectiveFromIncludeDirectiveMatcher(new IncludeDirectiveMatcher(token), token, true);
	}

	/**
	 * Creates an IncludeDirective from the passed matcher, optionally logging a warning if the
	 * included file path cannot be determined.
	 */
	public static Optional<IncludeDirective> createIncludeDirectiveFromIncludeDirectiveMatcher(
		IncludeDirectiveMatcher matcher, IToken token, boolean logWarningOnParsingFailure) {
		if (!matcher.match())
			return Optional.empty();

		Optional<IncludeDirectiveType> optionalType = parseIncludeType(matcher.getIncludeDirectiveType());
		IncludeDirectiveType includeDirectiveType = optionalType.orElse(null);
		if (includeDirectiveType == null) {
			return Optional.empty();
		}
		// Null when the expression scans to no tokens or no name can be extracted from them
		// without macro expansion. The directive is then ignored rather than failing.
		String includedFilePath = cleanupIncludeDirectiveFilePath(matcher.getIncludedFileExpression());
		if (includedFilePath == null) {
			if (logWarningOnParsingFailure) {
				LOGGER.warn("Could not process include directive `{}` in {}:{}. Ignoring this include.", token.getText(),
					token.getOriginId(), token.getLineNumber() + 1);
			}
			return Optional.empty();
		}
		// Checked on the raw expression, not the cleaned path, so a double quote anywhere after
		// the directive word counts as quoted.
		boolean usesQuotes = matcher.getIncludedFileExpression().contains("\"");
		// Directives built from tokens never ignore #include_next; use
		// createCopyIgnoringIncludeNext() for that.
		return Optional.of(new IncludeDirective(includeDirectiveType, includedFilePath, usesQuotes, false));
	}

	/**
	 * Variant to create IncludeDirective instances with a manually computed file path.
	 * The directive is matched based on the raw token, while the passed file path is used
	 * as the included file path.
	 *
	 * @param token
	 * 	The token of the include directive.
	 * @param includedFilePath
	 * 	The include file path to use.
	 * @return
	 * 	An IncludeDirective instance or an empty Optional if the token does not represent
	 * 	a valid include/include_next/import directive.
	 */
	public static Optional<IncludeDirective> createFromTokenWithFilePath(IToken token, String includedFilePath) {
		IncludeDirectiveMatcher matcher = new IncludeDirectiveMatcher(token);
		if (!matcher.match())
			return Optional.empty();
		// Only the directive type is taken from the token. The passed path is used as given,
		// without cleanup or a null check.
		Optional<IncludeDirectiveType> optionalType = parseIncludeType(matcher.getIncludeDirectiveType());
		IncludeDirectiveType includeDirectiveType = optionalType.orElse(null);
		if (includeDirectiveType == null)
			return Optional.empty();
		// The quote style still comes from the token, not from the passed path.
		boolean usesQuotes = matcher.getIncludedFileExpression().contains("\"");
		return Optional.of(new IncludeDirective(includeDirectiveType, includedFilePath, usesQuotes, false));
	}

	/**
	 * Creates an IncludeDirective that resolves to the passed include path and is of type #include_next.
	 */
	public static IncludeDirective createIncludeNextDirective(@NonNull String includedFilePath) {
		// The quote flag is derived from the passed path itself, so a bare path like foo.h yields
		// false.
		return new IncludeDirective(IncludeDirectiveType.INCLUDE_NEXT, includedFilePath, containsQuotes(includedFilePath), false);
	}

	/**
	 * Creates an IncludeDirective that resolves to the passed include path and is of type #include.
	 */
	public static IncludeDirective createIncludeDirective(@NonNull String includedFilePath) {
		return new IncludeDirective(IncludeDirectiveType.INCLUDE, includedFilePath, containsQuotes(includedFilePath), false);
	}

	/**
	 * Creates one IncludeDirective instance per token in the passed list.
	 * This is a convenience method that filters the passed tokens to obtain the include directives.
	 */
	public static List<IncludeDirective> createFromTokens(List<IToken> tokens) {
		List<IncludeDirective> includeDirectives = new ArrayList<>();
		// Tokens that are not include directives are skipped silently. Directives with an
		// unparsable path are skipped with a warning.
		for (IToken token : tokens) {
			Optional<IncludeDirective> includeDirective = createFromToken(token);
			if (includeDirective.isPresent()) {
				includeDirectives.add(includeDirective.get());
			}
		}
		return includeDirectives;
	}

	/**
	 * isInclude(), isImport() and isIncludeNext() are mutually exclusive; exactly one holds for
	 * any instance. An ignored #include_next reports as a plain include.
	 */
	public boolean isInclude() {
		return type == IncludeDirectiveType.INCLUDE
			|| (type == IncludeDirectiveType.INCLUDE_NEXT && ignoreIncludeNext);
	}

	public boolean isImport() {
		return type == IncludeDirectiveType.IMPORT;
	}

	public boolean isIncludeNext() {
		return type == IncludeDirectiveType.INCLUDE_NEXT && !ignoreIncludeNext;
	}

	public @NonNull String getIncludedFilePath() {
		return includedFilePath;
	}

	public boolean isUsingQuotes() {
		return usesQuotes;
	}

	/**
	 * Keeps type, path and quote style. Only the #include_next classification changes.
	 */
	public IncludeDirective createCopyIgnoringIncludeNext() {
		return new IncludeDirective(type, includedFilePath, usesQuotes, true);
	}

	private IncludeDirective(IncludeDirectiveType includeDirectiveType, @NonNull String includedFilePath, boolean usesQuotes, boolean ignoreIncludeNext) {
		this.type = includeDirectiveType;
		this.includedFilePath = includedFilePath;
		this.usesQuotes = usesQuotes;
		this.ignoreIncludeNext = ignoreIncludeNext;
	}

	/**
	 * Returns null on failure so the caller can log the original token text.
	 */
	private static @Nullable String cleanupIncludeDirectiveFilePath(String includeDirectiveNamePart) {
		List<IToken> includedNameTokens = CPreprocessingUtils.scanMacroContent(includeDirectiveNamePart, ELanguage.CPP);
		if (includedNameTokens.isEmpty()) {
			return null;
		}
		return CPreprocessor.extractIncludedNameWithoutMacroExpansion(includedNameTokens).orElse(null);
	}

	/**
	 * Case-sensitive exact match; any other directive name yields an empty Optional.
	 */
	private static Optional<IncludeDirectiveType> parseIncludeType(String directiveName) {
		switch (directiveName) {
		case "include":
			return Optional.of(IncludeDirectiveType.INCLUDE);
		case "import":
			return Optional.of(IncludeDirectiveType.IMPORT);
		case "include_next":
			return Optional.of(IncludeDirectiveType.INCLUDE_NEXT);
		default:
			return Optional.empty();
		}
	}

	private static boolean containsQuotes(String includedFilePath) {
		return includedFilePath.contains("\"");
	}
}
