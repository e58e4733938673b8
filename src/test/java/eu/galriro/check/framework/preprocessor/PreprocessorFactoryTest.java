package eu.galriro.check.framework.preprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.junit.jupiter.api.Test;

/** Tests the preprocessor factory and the local preprocessing of a context. */
class PreprocessorFactoryTest {

	/** Returns a context of a file of the given language that only answers language and path. */
	private static ITokenElementContext context(ELanguage language, String uniformPath) {
		return (ITokenElementContext) Proxy.newProxyInstance(ITokenElementContext.class.getClassLoader(),
				new Class<?>[] { ITokenElementContext.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getLanguage" -> language;
				case "getUniformPath" -> uniformPath;
				default -> InvocationHandler.invokeDefault(proxy, method, args);
				});
	}

	/** The factory gives a preprocessor exactly for the languages said to have one. */
	@Test
	void agreesWithLanguagesWithPreprocessor() {
		for (ELanguage language : ELanguage.values()) {
			assertEquals(PreprocessorUtils.hasPreprocessor(language),
					PreprocessorFactory.createLocalPreprocessor(language).isPresent(), language.name());
		}
	}

	/**
	 * A context preprocesses its C tokens into a fresh list; over the limit that list is cleared, the file's own
	 * tokens stay.
	 */
	@Test
	void preprocessesTokensOfContextUpToLimit() {
		List<IToken> tokens = CollectionUtils
				.asUnmodifiable(ScannerUtils.getTokens("#define N 3\nint a[N];", ELanguage.CPP, "a.cpp"));
		ITokenElementContext context = context(ELanguage.CPP, "a.cpp");
		assertEquals("#define N 3 int a [ 3 ] ;",
				TokenStreamTextUtils.concatTokenTexts(context.calculateLocalPreprocessedTokens(tokens), " "));
		System.setProperty(PreprocessorUtils.PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME, "6");
		try {
			assertTrue(context.calculateLocalPreprocessedTokens(tokens).isEmpty());
			assertEquals(7, tokens.size());
		} finally {
			System.clearProperty(PreprocessorUtils.PREPROCESSED_TOKENS_LIMIT_VM_OPTION_NAME);
		}
	}
}
