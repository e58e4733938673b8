package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Extracts the included file name and the include directive type of an include/include_next/import
 * directive from the String content of a token by pattern matching. Backslash line continuations
 * are removed from the token's content before matching.
 * This class is used by the {@link IncludeDirective} class for the actual logic of matching
 * include directive tokens.
 */
public class IncludeDirectiveMatcher {

	/**
	 * Order matters: "include_next" must be tried before "include". Otherwise "#include_next"
	 * would match "include" and then be rejected at the following '_'.
	 */
	private static final List<String> INCLUDE_TYPES = new ArrayList<>();

	static {
		INCLUDE_TYPES.add("include_next");
		INCLUDE_TYPES.add("include");
		INCLUDE_TYPES.add("import");
	}

	/** Holds the "..." or <...> expression indicating what file is included. */
	private @Nullable String includedFileExpression = null;

	private @Nullable String includeDirectiveType = null;

	/** Holds the text of the token provided. */
	private final String tokenText;

	/** Variant of the constructor that bypasses using a token. Do not use in production code, only use for testing. */
	@VisibleForTesting
	/* package */ IncludeDirectiveMatcher(String tokenText) {
		// Continuation characters are removed first, so all offsets and length checks refer to the
		// joined text.
		this.tokenText = CPreprocessingUtils.replaceLineContinuationChars(tokenText);
	}

	/** Creates a matcher for the passed token. Only extracts include names of include tokens. */
	public IncludeDirectiveMatcher(IToken token) {
		this(token.getText());
	}

	/**
	 * Extract the included file path and directive type if present and return
	 * whether this matcher holds include directive data.
	 */
	public boolean match() {
		// The result is cached; once matched, later calls return true without rescanning.
		if (includedFileExpression != null) {
			return true;
		}
		// Nine characters is the shortest possible directive, e.g. "#import a".
		int offset = 0;
		// shorter texts cannot hold a complete include directive
		if (tokenText.length() < 9 || tokenText.charAt(offset) != '#') {
			return false;
		}
		++offset;
		while(offset < tokenText.length() && Character.isWhitespace(tokenText.charAt(offset))) {
			++offset;
		}
		if(offset >= tokenText.length()) {
			return false;
		}
		// All directive names start with 'i', so any other letter rejects early.
		if(tokenText.charAt(offset) != 'i') {
			return false;
		}
		//Try to match the include/include_next/import directive.
		for (String option : INCLUDE_TYPES) {
			if (offset + option.length() <= tokenText.length() && tokenText.startsWith(option, offset)) {
				offset += option.length();
				includeDirectiveType = option;
				break;
			}
		}
		if(includeDirectiveType == null) {
			return false;
		}
		// The name must be followed by a space, a '<' or '"', or the end, so "#includefoo" is
		// rejected. The type is reset so the getters keep throwing after a failed match.
		if(offset < tokenText.length() && !Character.isWhitespace(tokenText.charAt(offset))
				&& "<\"".indexOf(tokenText.charAt(offset)) < 0) {
			includeDirectiveType = null;
			return false;
		}
		while(offset < tokenText.length() && Character.isWhitespace(tokenText.charAt(offset))) {
			++offset;
		}
		if(offset >= tokenText.length()) {
			includeDirectiveType = null;
			return false;
		}
		// Everything after the whitespace is kept, e.g. "#include <a.h>" gives "<a.h>", including
		// any trailing text.
		includedFileExpression = tokenText.substring(offset);
		return true;
	}

	public String getIncludedFileExpression() {
		if (includedFileExpression == null) {
			throw new IllegalStateException("getIncludedFileExpression() may only be called if match() returned true.");
		}
		return includedFileExpression;
	}

	public String getIncludeDirectiveType() {
		if (includeDirectiveType == null) {
			throw new IllegalStateException("getIncludeDirectiveType() may only be called if match() returned true.");
		}
		return includeDirectiveType;
	}
}
