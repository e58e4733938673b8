package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.Token;

import org.conqat.lib.commons.test.IndexValueClass;

/**
 * A class for all internal tokens used solely during pre-processing, that
 * should not be in the final translation units.
 */
@IndexValueClass(containedInBackup = true)
class PreprocessorInternalToken extends Token {

	private static final long serialVersionUID = 1L;

	/** The "type" of the internal token. */
	@IndexValueClass(containedInBackup = true)
	enum UseCase {

		/**
		 * Expansion blocker token.
		 */
		EXPANSION_BLOCKER_TOKEN,

		/**
		 * Represents an empty argument to a parametrized macro, e.g. the empty string
		 * in: {@code AS("", my_identifier)}.
		 */
		EMPTY_MACRO_ARGUMENT_TOKEN;

	}

	private final ELanguage language;
	
	public final UseCase useCase;

	/**
	 * Constructor for an internal token with known origin ID, line number and
	 * offset.
	 */
	private PreprocessorInternalToken(int offset, int lineNumber, String originId, ELanguage language,
			UseCase useCase) {
		// NEVER_USED_TOKEN_TYPE keeps these tokens apart from any real token type.
		super(ETokenType.NEVER_USED_TOKEN_TYPE, offset, lineNumber, textOf(useCase), originId);
		this.language = language;		
		this.useCase = useCase;
	}
	
	/** Returns the token text used for the given use case. */
	private static String textOf(UseCase useCase) {
		// The switch covers every use case, so adding a new constant fails to compile until it has
		// a text here.
		return switch (useCase) {

			case EXPANSION_BLOCKER_TOKEN -> {
				yield "*!*";
			}

			case EMPTY_MACRO_ARGUMENT_TOKEN -> {
				// An empty argument has empty text, which makes it visible as a token but adds
				// nothing when tokens are concatenated.
				yield "";
			}
			};
	}

	/**
	 * @return a {@link PreprocessorInternalToken} constructed from a
	 *         {@link IToken}, meaning it will have the same origin ID, offset, line
	 *         number etc.
	 */
	public static PreprocessorInternalToken createFromToken(IToken token, UseCase useCase) {
		return new PreprocessorInternalToken(token.getOffset(), token.getLineNumber(), token.getOriginId(),
				token.getLanguage(), useCase);
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	
	/**
	 * Keeps the internal use case and language, ignoring the given type and text, so copies such
	 * as relocations stay internal tokens.
	 */
	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text,
			String originId) {
		return new PreprocessorInternalToken(offset, lineNumber, originId, language, useCase);
	}
	
}
