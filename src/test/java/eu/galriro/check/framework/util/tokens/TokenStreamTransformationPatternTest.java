package eu.galriro.check.framework.util.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

import org.conqat.engine.core.core.ConQATException;
import org.junit.jupiter.api.Test;

class TokenStreamTransformationPatternTest {

	private static List<IToken> apply(String code, ELanguage language, TokenStreamTransformationPattern... patterns) {
		return TokenStreamTransformationPattern.applyPatterns(ScannerUtils.getTokens(code, language, "T"),
				List.of(patterns));
	}

	@Test
	void rewritesTokenStream() throws ConQATException {
		TokenStreamTransformationPattern increment = new TokenStreamTransformationPattern("$a++", "$a += 1",
				ELanguage.JAVA);
		TokenStreamTransformationPattern compound = new TokenStreamTransformationPattern("$a -= $b;",
				"$a = $a - $b;", ELanguage.JAVA);
		// "i++" becomes "i += 1", and "x[0] -= g(y, z);" repeats the multi-token "x [ 0 ]" on both
		// sides. "k = 1;" matches neither pattern.
		List<IToken> result = apply("f(i++);\nx[0] -= g(y, z);\nk = 1;", ELanguage.JAVA, increment, compound);
		assertEquals("f ( i += 1 ) ; x [ 0 ] = x [ 0 ] - g ( y , z ) ; k = 1 ;",
				TokenStreamTextUtils.concatTokenTexts(result, " "));

		// Literal replacement tokens are placed at the first matched token; variables keep theirs.
		IToken plusAssign = result.get(3);
		// "+=" takes offset 2, that of "i", the first matched token.
		assertEquals(2, plusAssign.getOffset());
		IToken secondX = result.get(12);
		assertEquals(1, secondX.getLineNumber());
		assertSame(result.get(7), secondX);

		// A variable does not bind across braces, so a branch header stays once.
		assertEquals("if ( c ) { x = x - 1 ; } else { y = y - 1 ; }", TokenStreamTextUtils.concatTokenTexts(
				apply("if (c) { x -= 1; } else { y -= 1; }", ELanguage.JAVA, compound), " "));
	}

	@Test
	void rules() throws ConQATException {
		// A variable may not end the search pattern.
		assertThrows(ConQATException.class, () -> new TokenStreamTransformationPattern("--$a", "$a -= 1",
				ELanguage.JAVA));

		// Patterns of another language are not applied; "$a1" binds at most one token.
		TokenStreamTransformationPattern csharp = new TokenStreamTransformationPattern("$a++", "$a += 1",
				ELanguage.CS);
		TokenStreamTransformationPattern limited = new TokenStreamTransformationPattern("$a1 + $b;", "$b + $a1;",
				ELanguage.JAVA);
		// The C# pattern leaves Java tokens alone. "$a1" can only bind "y" in "x.y", so y and z
		// swap.
		assertEquals("i ++ ; x . z + y ;", TokenStreamTextUtils
				.concatTokenTexts(apply("i++; x.y + z;", ELanguage.JAVA, csharp, limited), " "));
		assertEquals("x + y ;", TokenStreamTextUtils.concatTokenTexts(apply("y + x;", ELanguage.JAVA, limited), " "));

		// C#: a block around a variable that introduces an out variable is dropped.
		TokenStreamTransformationPattern wrap = new TokenStreamTransformationPattern("Foo($a);", "{ Bar($a); }",
				ELanguage.CS);
		// The braces are dropped around the call that declares "out int i", which keeps i in scope
		// for the following statement.
		assertEquals("Bar ( out int i ) ; { Bar ( i ) ; }",
				TokenStreamTextUtils.concatTokenTexts(apply("Foo(out int i); Foo(i);", ELanguage.CS, wrap), " "));
	}
}
