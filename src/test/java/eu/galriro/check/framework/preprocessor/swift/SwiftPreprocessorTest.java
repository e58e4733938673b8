package eu.galriro.check.framework.preprocessor.swift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.c.PreprocessorConditionalTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the Swift conditional compilation on scanned Swift code. */
class SwiftPreprocessorTest {

	/**
	 * All scanning and preprocessing use this path, so the path passed to preprocess matches the
	 * origin of the scanned tokens.
	 */
	private static final String PATH = "Sources/App/a.swift";

	private static List<IToken> scan(String code) {
		return ScannerUtils.getTokens(code, ELanguage.SWIFT, PATH);
	}

	private static String preprocess(String platformConditions, String flags, String code) {
		SwiftPreprocessor preprocessor = new SwiftPreprocessor(
				SwiftCompilerControlConfig.fromStringOptions(platformConditions, flags));
		return text(preprocessor.preprocess(PATH, scan(code)));
	}

	/** Returns the token texts without line ends. */
	private static String text(List<IToken> tokens) {
		// Line end tokens are dropped so the expected strings can ignore where the line breaks
		// fall.
		return TokenStreamTextUtils
				.concatTokenTexts(tokens.stream().filter(token -> token.getType() != ETokenType.EOL).toList(), " ");
	}

	/** The first true branch stays (nested blocks inside it evaluated), all else goes. */
	@Test
	void removesInactiveRegions() {
		// With os iOS, DEBUG set and swift 5.9, the macOS branch fails, the iOS branch holds, and
		// inside it swift(>=6.0) fails, which leaves old(). The outer #else goes because an
		// earlier branch was taken.
		String code = "#if os(macOS)\nmac()\n#elseif os(iOS) && DEBUG\nios()\n#if swift(>=6.0)\nnew()\n#else\nold()\n#endif\n"
				+ "#else\nother()\n#endif\nend()\n";
		SwiftPreprocessor preprocessor = new SwiftPreprocessor(
				SwiftCompilerControlConfig.fromStringOptions("os := iOS\nswift := 5.9", "DEBUG, BETA"));
		List<IToken> tokens = scan(code);
		assertEquals("ios ( ) old ( ) end ( )", text(preprocessor.preprocess(PATH, tokens)));

		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacements(PATH, tokens);
		// The last replacement belongs to the outer block and points back at its opening #if, the
		// first token of the stream.
		assertEquals(4, replacements.size());
		assertEquals(0, replacements.getFirst().originalTokensStartIndex);
		assertSame(tokens.getFirst(),
				assertInstanceOf(PreprocessorConditionalTokenReplacement.class, replacements.get(3)).conditionalStartToken);
	}

	/** The local preprocessor of Swift has no conditions and flags set, so #else branches stay. */
	@Test
	void localPreprocessorKeepsElseBranches() {
		// With nothing configured, DEBUG and os(iOS) are both false, so only the #else branch is
		// left.
		List<IToken> result = PreprocessorFactory.createLocalPreprocessor(ELanguage.SWIFT).orElseThrow().preprocess(PATH,
				scan("#if DEBUG || os(iOS)\nlog()\n#else\nrun()\n#endif\n"));
		assertEquals("run ( )", text(result));
	}

	/**
	 * Operators: ! before &amp;&amp; before ||, parentheses, literals; a prefix ! does not apply to earlier operands.
	 * The last line has no line end.
	 */
	@Test
	void evaluatesOperators() {
		// With A and B set: A && !!B is true. !A || B && false reads as (!A) || (B && false),
		// which is false, so t2 stays. C is unset, so (C || A) && !(C) is true.
		String code = "#if A && !!B\nt1()\n#endif\n#if !A || B && false\nf2()\n#else\nt2()\n#endif\n"
				+ "#if (C || A) && !(C)\nt3()\n#endif";
		assertEquals("t1 ( ) t2 ( ) t3 ( )", preprocess("", "A\nB", code));
	}

	/** Known, unknown and unconfigured platform conditions. */
	@Test
	void evaluatesPlatformConditions() {
		// arch matches but targetEnvironment is not configured and counts as false. canImport is
		// not configured either. The custom name myLevel compares 2.4 against 2.1 as a version.
		String code = "#if arch(arm64) && targetEnvironment(simulator)\nno1()\n#endif\n#if canImport(UIKit) || myLevel(>=2.1)\nyes1()\n#endif\n";
		assertEquals("yes1 ( )", preprocess("arch := arm64\nmyLevel := 2.4", "", code));
	}

	/** A block that cannot be processed is left as it is; the rest of the file is processed. */
	@Test
	void leavesBrokenBlocks() {
		// "A B" has no operator and "os(iOS" has no closing parenthesis, so both blocks stay as
		// scanned, bodies included. The last #if has no #endif and is kept too.
		String code = "#if A B\na()\n#endif\n#if os(iOS\nb()\n#endif\n#if A\nc()\n#else\nd()\n#endif\n#if A\ne()\n";
		assertEquals("#if A B a ( ) #endif #if os ( iOS b ( ) #endif d ( ) #if A e ( )", preprocess("", "", code));
	}

	/** A configuration value that cannot be parsed leaves the platform conditions empty. */
	@Test
	void ignoresUnparsableConfiguration() {
		// One value that does not parse, "five", drops every platform condition, including the
		// valid os entry. Flags are still split at the comma.
		SwiftCompilerControlConfig config = SwiftCompilerControlConfig.fromStringOptions("os := iOS\nswift := five",
				"X,Y");
		assertEquals(0, config.getNumberOfPlatformConditions());
		assertEquals(2, config.getNumberOfCustomFlags());
	}
}
