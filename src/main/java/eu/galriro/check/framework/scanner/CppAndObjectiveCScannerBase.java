package eu.galriro.check.framework.scanner;

import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Scanner base of C, C++, C++/CLI, Objective-C and Objective-C++. A C keyword core is always on; the flags add the
 * keyword sets of the variant. Directive lines are one PREPROCESSOR_DIRECTIVE token each.
 */
public abstract class CppAndObjectiveCScannerBase<T extends Token> extends LexerBase<T> {

	/** The C keyword core. */
	private static final String CORE = """
			auto break case char const continue default do double else enum extern float for goto if inline int long
			register return short signed sizeof static struct switch typedef union unsigned void volatile while
			__attribute__=ATTRIBUTE
			""";

	/** The words that only C adds. */
	private static final String C = """
			restrict _Alignas _Alignof _Atomic _Bool _Complex _Generic _Imaginary _Noreturn _Static_assert
			_Thread_local
			""";

	/** The words that C++ adds. */
	private static final String CPP = """
			alignas alignof asm bool catch char8_t char16_t char32_t class concept consteval constexpr constinit
			const_cast co_await co_return co_yield decltype delete dynamic_cast explicit export final friend mutable
			namespace new noexcept operator override private protected public reinterpret_cast requires
			static_assert static_cast template this thread_local throw try typeid typename using virtual wchar_t
			""";

	/** The words that the Microsoft CLI extensions add. */
	private static final String MS_CLI = """
			abstract delegate each event finally gcnew generic initonly interface literal property ref safe_cast
			sealed value
			""";

	/** The words that Objective-C adds. */
	private static final String OBJECTIVE_C = """
			id self super in out inout bycopy byref oneway BOOL SEL IMP atomic nonatomic
			""";

	/** The `@` words of Objective-C. */
	private static final String OBJECTIVE_C_AT_WORDS = """
			interface implementation end protocol property synthesize dynamic class selector encode optional
			required public private protected package try catch finally throw synchronized autoreleasepool import
			""";

	/** The start of a raw string literal `R"delimiter(…)delimiter"`, with an optional encoding prefix. */
	private static final Pattern RAW_STRING_START = Pattern.compile("(?:u8|[uUL])?R\"([^()\\\\\\s]{0,16})\\(");

	/** The syntaxes by flag combination. */
	private static final Map<Integer, LexicalSyntax> SYNTAXES = new ConcurrentHashMap<>();

	/** Constructor. */
	public CppAndObjectiveCScannerBase(Reader reader, String originId) {
		super(reader, null);
	}

	@Override
	protected abstract T token(ETokenType type, long offset, int lineNumber, String text);

	/** Returns whether the Objective-C keywords are on. */
	protected abstract boolean supportsObjectiveCKeywords();

	/** Returns whether the C++ keywords are on. */
	protected abstract boolean supportsCppKeywords();

	/** Returns whether the Microsoft CLI keywords are on. */
	protected abstract boolean supportsMsCliKeywords();

	/** Returns whether the C-only keywords are on. */
	protected abstract boolean supportCKeywords();

	@Override
	/* package */ LexicalSyntax createSyntax() {
		// Each flag takes one bit, so the key runs from 0 to 15; for example, C++ with CLI
		// keywords is 2 | 4 = 6.
		int key = (supportsObjectiveCKeywords() ? 1 : 0) | (supportsCppKeywords() ? 2 : 0)
				| (supportsMsCliKeywords() ? 4 : 0) | (supportCKeywords() ? 8 : 0);
		// One syntax is built per flag combination and shared by all scanners with that
		// combination. The lambda reads the flags again, so they must give the same values as when
		// the key was computed.
		return SYNTAXES.computeIfAbsent(key, ignored -> {
			LexicalSyntax syntax = LexicalSyntax.cLike().cPreprocessor().kw(CORE).stringPrefixes("LuU8R", "R");
			// Allows apostrophes as digit separators, as in 1'000'000.
			syntax.digitSeparator = '\'';
			if (supportCKeywords()) {
				syntax.kw(C);
			}
			if (supportsCppKeywords()) {
				syntax.kw(CPP).literals("true false", "nullptr");
			}
			if (supportsMsCliKeywords()) {
				syntax.kw(MS_CLI);
			}
			if (supportsObjectiveCKeywords()) {
				syntax.kw(OBJECTIVE_C).literals("YES NO", "nil Nil").atWords(OBJECTIVE_C_AT_WORDS).atStrings();
			}
			return syntax;
		});
	}

	/** Scans raw string literals, which may hold quotes and line breaks. */
	@Override
	protected @Nullable T scanSpecial() {
		// Raw strings can only start with u, U, L or R (u8 starts with u); any other character
		// skips the regular expression.
		if ("uULR".indexOf(charAt(pos)) < 0) {
			return null;
		}
		// The region starts at pos, so lookingAt anchors the match there.
		Matcher matcher = RAW_STRING_START.matcher(input).region(pos, input.length());
		// Group 1 is the delimiter of at most 16 characters, with no parentheses, backslashes or
		// whitespace. The literal ends only at `)delimiter"`: in R"x(a)"b)x" the content is a)"b.
		// Without a match, the common rules scan the input.
		return matcher.lookingAt() ? emitDelimitedString(")" + matcher.group(1) + "\"", matcher.end()) : null;
	}
}
