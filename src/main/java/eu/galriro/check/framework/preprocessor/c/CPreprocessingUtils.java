package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/** Utility methods used in the c Preprocessor. */
public final class CPreprocessingUtils {

	/** Location used for token streams of internal default definitions. */
	/* default */ static final TextRegionLocation LOCATION_FOR_INTERNAL_DEFAULT_DEFINES = new TextRegionLocation(
			"INTERNAL_DEFAULT_DEFINES", 0, 0, 0, 0);

	/** Languages which have an integrated preprocessor. */
	public static final EnumSet<ELanguage> C_PREPROCESSOR_LANGUAGES = LanguageGroups.C_AND_DERIVATIVES;

	/** Scans the given content of a macro and returns the tokens for it. */
	public static List<IToken> scanMacroContent(String content, ELanguage language) {
		// The fixed origin "##macro##" marks tokens that come from a macro body rather than from a
		// real file.
		return CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(content, language, "##macro##"));
	}

	/** Helper Method to get filler spaces for logger messages. */
	public static @NonNull String getFillerSpaces(String logMessage, int maxAssumedMessageLength) {
		// Pads so the message plus the filler is maxAssumedMessageLength + 1 characters long, e.g.
		// 10 and a 7-character message give 4 spaces; longer messages get none.
		int numFillerSpaces = maxAssumedMessageLength + 1 - logMessage.length();
		if (numFillerSpaces <= 0) {
			return "";
		}
		return " ".repeat(maxAssumedMessageLength + 1 - logMessage.length());
	}

	/***
	 * Iterates over the tokens and applies the {@link PreprocessorTokenReplacement}. This will create a new list,
	 * hence the original list is unchanged.
	 * <p>
	 * It is assumed, that the {@link PreprocessorTokenReplacement replacements} are ascending based on their
	 * {@link PreprocessorTokenReplacement#originalTokensStartIndex}.
	 * 
	 * @return A fresh list with all the replacements applied.
	 */
	public static List<IToken> applyReplacements(List<PreprocessorTokenReplacement> replacements,
			List<IToken> tokens) {
		if (replacements.isEmpty()) {
			// A copy, so the caller may change the result (e.g. clear it over the token limit).
			return new ArrayList<>(tokens);
		}
		Iterator<PreprocessorTokenReplacement> replacementsIterator = replacements.iterator();
		PreprocessorTokenReplacement currentReplacement = replacementsIterator.next();
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			// Replacements with zero replaced tokens are skipped, so their replacement tokens
			// never reach the output. Moves ahead past all replacements ending at or before i,
			// which relies on the ascending, non-overlapping order.
			while ((currentReplacement.countReplacedTokens() == 0 || i >= currentReplacement.originalTokensEndIndex)
					&& replacementsIterator.hasNext()) {
				// skip over fake and passed replacements
				currentReplacement = replacementsIterator.next();
			}
			if (i < currentReplacement.originalTokensStartIndex || i >= currentReplacement.originalTokensEndIndex) {
				// i is outside of the original-range, so it can be added to the new list
				result.add(tokens.get(i));
			} else if (i == currentReplacement.originalTokensStartIndex) {
				// at the start index of the original range, we add a full replacement range.
				result.addAll(currentReplacement.replacementTokens);
				// Jumps past the replaced range; the loop's i++ then lands on
				// originalTokensEndIndex.
				i = currentReplacement.originalTokensEndIndex - 1;
			}
		}
		return result;
	}

	/** Returns a location with the start and end offset of a token. */
	public static TextRegionLocation locationFromToken(IToken token) {
		return new TextRegionLocation(token.getOriginId(), token.getOffset(), token.getEndOffset(),
				token.getLineNumber(), token.getLineNumber() + StringUtils.countLines(token.getText()));
	}

	/** Concatenates two lists into a new list. */
	/* package */ static List<IToken> concat(List<IToken> list1, List<IToken> list2) {
		List<IToken> result = new ArrayList<>();
		result.addAll(list1);
		result.addAll(list2);
		return result;
	}

	/**
	 * Removes the preprocessed tokens from the entities (in-place) and removes empty entities, which contain only
	 * preprocessed tokens.
	 * <p>
	 * Note that the collapse of entities can cause unwanted results, if e.g. a switch statement is contained in a
	 * macro.
	 * <p>
	 * Note that the entities must contain preprocessed tokens, which has to be checked manually (e.g. via a substring
	 * check).
	 * 
	 * @param entities Entities that (may) contain preprocessed tokens
	 * 
	 * @see ShallowEntity#filterTokens
	 * @see ShallowEntity#collapseEmptyEntities
	 */
	public static void removePreprocessorTokens(List<ShallowEntity> entities) {
		ShallowEntity.filterTokens(entities, PreprocessedTokenStreamUtils::isTokenMacroExpanded);
		ShallowEntity.collapseEmptyEntities(entities);
	}

	/** Reverts the preprocessed tokens to their unpreprocessed state and updates the entities (in-place). */
	private static void revertPreprocessedTokens(List<ShallowEntity> entities, List<IToken> unpreprocessedTokens) {
		if (entities.isEmpty()) {
			return;
		}

		// All entities are taken to share one token list; it is changed in place, so every entity
		// using it sees the reverted tokens.
		List<IToken> tokens = CollectionUtils.getAny(entities).getAllTokensOfFile();

		// create new tokens and compute the mapping of new indices from old indices
		List<Integer> indexLookup = new ArrayList<>();
		// indexLookup maps each old index to its new index, with one extra entry for the end index
		// equal to the old size.
		List<IToken> newTokens = getRevertedPreprocessedTokens(tokens, unpreprocessedTokens, indexLookup);

		tokens.clear();
		tokens.addAll(newTokens);

		// Update entities w.r.t. new tokens
		ShallowEntity.traverse(entities, entity -> {
			entity.setStartTokenIndex(indexLookup.get(entity.getStartTokenIndex()));
			// A negative end index means it is not set, and looking it up would fail.
			if (entity.getEndTokenIndex() >= 0) {
				entity.setEndTokenIndex(indexLookup.get(entity.getEndTokenIndex()));
			}
			return true;
		});

		// Entities whose tokens were expanded tokens that got no replacement end up empty and are
		// removed here.
		ShallowEntity.collapseEmptyEntities(entities);
	}

	/**
	 * Returns list of tokens where preprocessed tokens were reverted to their unpreprocessed version. This method is
	 * only for internal use.
	 */
	private static List<IToken> getRevertedPreprocessedTokens(List<IToken> tokens, List<IToken> unpreprocessedTokens,
			List<Integer> indexLookup) {
		List<IToken> newTokens = new ArrayList<>();
		Set<Integer> doneMacros = new HashSet<>();
		for (IToken token : tokens) {
			// Expanded tokens that are dropped map to the position of the next kept token, so
			// entity boundaries move forward.
			indexLookup.add(newTokens.size());
			// Each macro is reverted once, keyed by offset; later expanded tokens with the same
			// offset are left out.
			if (PreprocessedTokenStreamUtils.isTokenMacroExpanded(token) && !doneMacros.contains(token.getOffset())) {
				// Add all token of the macro (some might later be collapsed)
				// but only if they have the exact same offset, because macro definitions with parameters can have
				// incongruent offsets, and it's just better to leave them out in that case.
				newTokens.addAll(getRevertedPreprocessedTokensForToken(tokens, unpreprocessedTokens, token));
				doneMacros.add(token.getOffset());
			} else if (!PreprocessedTokenStreamUtils.isTokenMacroExpanded(token)) {
				// Add all safe tokens to new list
				newTokens.add(token);
			}
		}
		indexLookup.add(newTokens.size());
		return newTokens;
	}

	/**
	 * Returns list of tokens, which are matching the original token. This is used for replacing macros by their
	 * unpreprocessed state. This method is only for internal use.
	 *
	 * @param tokens              List of preprocessed tokens (Note that this parameter is for correct nested macro
	 *                            expansion support only!)
	 * @param unpreprocessedTokens List of unpreprocessed tokens
	 * @param token               token that is preprocessed
	 * 
	 * @return List of unpreprocessed tokens. Is empty, if conditions for revert (see below) aren't met.
	 */
	private static List<IToken> getRevertedPreprocessedTokensForToken(List<IToken> tokens,
			List<IToken> unpreprocessedTokens, IToken token) {
		List<IToken> newTokens = new ArrayList<>();
		// An expanded token whose offset is not in the unpreprocessed list (e.g. one from an included
		// file) has nothing to revert to, so it is left out.
		int startIndex = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, token.getOffset());
		if (startIndex < 0) {
			return newTokens;
		}
		for (int i = startIndex; i < unpreprocessedTokens.size(); i++) {
			IToken unpreprocessedToken = unpreprocessedTokens.get(i);
			// A macro is considered to be safe to be reverted, if:
			// (a) The files first non-comment-token has the same offset as the token > all token have the same offset
			// (b) covered by a previous substitution > all tokens in bigger macro are now in tokens
			// (c) not a preprocessor directive
			boolean isSameOffset = unpreprocessedToken.getOffset() == token.getOffset();
			boolean isMissingInPreprocessed = TokenStreamUtils.indexOfByOffset(tokens, unpreprocessedToken.getOffset()) == -1;
			boolean isPreprocessorDirective = unpreprocessedToken.getType() == ETokenType.PREPROCESSOR_DIRECTIVE;
			// Stops at the first token that is neither at the macro's offset nor covered by a
			// nested expansion, or that is a directive.
			boolean shouldKeepToken = isSameOffset || (isMissingInPreprocessed && !isPreprocessorDirective);
			if (!shouldKeepToken) {
				break;
			}
			newTokens.add(unpreprocessedToken);
		}
		return newTokens;
	}

	/**
	 * For C tokens, a backslash followed by a newline indicates that the input is continued in the next line.
	 * 
	 * @param text Input String
	 * @return Input String with each backslash followed by a newline replaced with " ".
	 */
	public static String replaceLineContinuationChars(String text) {
		// Checks first so that text with no backslash-newline is returned as the same instance.
		// Both "\\\n" and "\\\r\n" are handled.
		for (int i = 0; i < text.length() - 1; i++) {
			if ((text.charAt(i) == '\\') && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')) {
				return text.replace("\\\r\n", " ").replace("\\\n", " ");
			}
		}
		return text;
	}

	/**
	 * Returns a clone with tokens of entities are replaced with non-preprocessed tokens.
	 * 
	 * @param entities             Entities to be reverted to non preprocessed entities. Note that preprocessed tokens
	 *                             only get removed from entity which directly described, not from it's children.
	 * @param unpreprocessedTokens List of tokens containing non-preprocessed information.
	 * 
	 * @return Clone of nodes with non-preprocessed tokens. Note that only tokens (of the first token list encountered)
	 *         getting changed and referenced token lists get cloned.
	 */
	public static List<ShallowEntity> revertCPreprocessorTokensToUnpreprocessed(List<ShallowEntity> entities,
			List<IToken> unpreprocessedTokens) {
		if (entities.isEmpty()) {
			return entities;
		}

		// Works on clones because reverting rewrites token lists and indices in place.
		List<ShallowEntity> clonedEntities = ShallowEntityUtils.cloneShallowEntities(entities);
		revertPreprocessedTokens(clonedEntities, unpreprocessedTokens);

		return clonedEntities;
	}

	private CPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
