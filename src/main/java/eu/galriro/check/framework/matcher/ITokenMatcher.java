package eu.galriro.check.framework.matcher;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Decides whether a single token matches.
 */
@FunctionalInterface
public interface ITokenMatcher {

	/** Returns whether the given token matches. */
	boolean matches(IToken token);

	/** Returns a matcher that matches if this and the other matcher match. */
	default ITokenMatcher and(ITokenMatcher other) {
		// Short-circuits: the other matcher is not asked when this one fails.
		return token -> matches(token) && other.matches(token);
	}

	/** Returns a matcher that matches if this or any of the other matchers matches. */
	default ITokenMatcher or(ITokenMatcher... others) {
		// List.of copies the array, so later changes to it have no effect, and it rejects null
		// matchers here.
		List<ITokenMatcher> alternatives = List.of(others);
		return token -> matches(token) || alternatives.stream().anyMatch(matcher -> matcher.matches(token));
	}

	/** Matches tokens of any of the given types. */
	static ITokenMatcher anyOfType(ETokenType... types) {
		return anyOfType(List.of(types));
	}

	/** Matches tokens of any of the given types. */
	static ITokenMatcher anyOfType(Collection<ETokenType> types) {
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, since it cannot
		// tell the enum type. An empty input matches nothing.
		Set<ETokenType> set = types.isEmpty() ? EnumSet.noneOf(ETokenType.class) : EnumSet.copyOf(types);
		return token -> set.contains(token.getType());
	}

	/** Matches tokens whose type is of any of the given classes. */
	static ITokenMatcher anyOfClass(ETokenClass... classes) {
		// noneOf plus addAll also accepts zero classes, which then match nothing.
		Set<ETokenClass> set = EnumSet.noneOf(ETokenClass.class);
		set.addAll(List.of(classes));
		return token -> set.contains(token.getType().getTokenClass());
	}

	/** Matches tokens with exactly the given text. */
	static ITokenMatcher hasText(String text) {
		return token -> token.getText().equals(text);
	}

	/** Matches tokens whose whole text matches the given regular expression. */
	static ITokenMatcher matchesRegex(String regex) {
		// Compiled once per matcher; an invalid expression fails here, not when a token is tested.
		Pattern pattern = Pattern.compile(regex);
		// matches() needs the whole text: "ab" does not match the regex "a", unlike with find().
		return token -> pattern.matcher(token.getText()).matches();
	}
}
