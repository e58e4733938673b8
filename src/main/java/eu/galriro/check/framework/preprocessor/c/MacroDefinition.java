package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.jspecify.annotations.Nullable;

/**
 * A macro as defined by <code>#define</code>: object-like or function-like (with parameters, possibly variadic).
 * Two definitions are equal if name, parameters and the texts of their replacement lists are equal.
 */
public class MacroDefinition {

	/** The parameter name under which the variable arguments are substituted. */
	public static final String VA_ARGS = "__VA_ARGS__";

	/** The name of the macro. */
	public final String macroName;

	/**
	 * The parameter names of a function-like macro ({@link #VA_ARGS} last if variadic), <code>null</code> for an
	 * object-like macro.
	 */
	public final @Nullable List<String> parameters;

	/** Whether the macro takes variable arguments (<code>...</code>). */
	public final boolean isVariadic;

	/** The tokens of the macro body, without comments. */
	public final List<IToken> replacementList;

	/** The location of the definition. */
	public final TextRegionLocation location;

	private MacroDefinition(String macroName, @Nullable List<String> parameters, boolean isVariadic,
			List<IToken> replacementList, TextRegionLocation location) {
		this.macroName = macroName;
		this.parameters = parameters;
		this.isVariadic = isVariadic;
		this.replacementList = replacementList;
		this.location = location;
	}

	/**
	 * Parses the text that follows <code>#define</code>: <code>NAME body</code> or <code>NAME(params) body</code>. The
	 * macro is function-like only if <code>(</code> directly follows the name.
	 * 
	 * @return the definition or <code>null</code> if the text has no macro name or an unclosed parameter list
	 */
	public static @Nullable MacroDefinition parseMacroDefinition(String text, TextRegionLocation location,
			ELanguage language) {
		// Surrounding white space is dropped first, so the name must start the stripped text.
		String trimmed = text.strip();
		int nameEnd = 0;
		while (nameEnd < trimmed.length() && isIdentifierChar(trimmed.charAt(nameEnd))) {
			nameEnd++;
		}
		// Empty text or text not starting with an identifier character gives nameEnd 0. A leading
		// digit is also rejected, e.g. "1X 2" has no macro name.
		if (nameEnd == 0 || Character.isDigit(trimmed.charAt(0))) {
			return null;
		}
		List<String> parameters = null;
		boolean isVariadic = false;
		int bodyStart = nameEnd;
		// Only a ( right after the name makes the macro function-like. "F(x) x" has parameter x,
		// while "F (x) x" is object-like with body "(x) x".
		if (nameEnd < trimmed.length() && trimmed.charAt(nameEnd) == '(') {
			// The parameter list ends at the first ) after the name.
			int close = trimmed.indexOf(')', nameEnd);
			if (close < 0) {
				return null;
			}
			parameters = new ArrayList<>();
			String parameterText = trimmed.substring(nameEnd + 1, close).strip();
			// "F()" leaves an empty but non-null list, so the macro is still function-like, with
			// no parameters.
			if (!parameterText.isEmpty()) {
				for (String parameter : parameterText.split(",")) {
					parameter = parameter.strip();
					// Only a parameter spelled exactly ... makes the macro variadic, and it is
					// stored as __VA_ARGS__. For example, "F(a, ...)" gives [a, __VA_ARGS__].
					if (parameter.equals("...")) {
						isVariadic = true;
						parameter = VA_ARGS;
					}
					parameters.add(parameter);
				}
			}
			bodyStart = close + 1;
		}
		List<IToken> body = new ArrayList<>(
				CPreprocessingUtils.scanMacroContent(trimmed.substring(bodyStart).strip(), language));
		// Comments are dropped so that they neither reach an expansion nor affect equality.
		body.removeIf(token -> token.getType().getTokenClass() == ETokenClass.COMMENT);
		// The body is unmodifiable because this public list is shared by every use of the
		// definition.
		return new MacroDefinition(trimmed.substring(0, nameEnd), parameters, isVariadic,
				Collections.unmodifiableList(body), location);
	}

	/** Returns whether the character may be part of a macro name. */
	/* package */ static boolean isIdentifierChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	/** Returns whether the macro is function-like. */
	public boolean isFunctionLike() {
		return parameters != null;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Only token texts are compared, so the same body at another location or with other
		// spacing is an equal definition.
		return other instanceof MacroDefinition definition && macroName.equals(definition.macroName)
				&& Objects.equals(parameters, definition.parameters) && isVariadic == definition.isVariadic
				&& texts(replacementList).equals(texts(definition.replacementList));
	}

	@Override
	public int hashCode() {
		// isVariadic is left out, which still gives equal definitions equal hashes.
		return Objects.hash(macroName, parameters, texts(replacementList));
	}

	private static List<String> texts(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).toList();
	}
}
