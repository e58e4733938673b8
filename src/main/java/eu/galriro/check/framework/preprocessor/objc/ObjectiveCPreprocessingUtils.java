package eu.galriro.check.framework.preprocessor.objc;

import eu.galriro.check.framework.preprocessor.c.PreprocessorConditionalTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Utility methods for the Objective-C preprocessor.
 */
public final class ObjectiveCPreprocessingUtils {

	/**
	 * This method locates @-tokens in the replacements list, and combines them with an adjacent identifier in order to be
	 * recognized as one macro. It may modify the input list. (Note that the modified list may still contain @-tokens
	 * which didn't occur in a macro.)
	 * <p>
	 * Since macro usages in Objective-C can not be disambiguated without semantic knowledge, it has to be assumed that
	 * each simple @-identifier sequence is meant to be a macro usage. This method applies this idea to every (non
	 * include/conditional) replacement, including those whose combined tokens partially occur in the original code.
	 */
	public static List<PreprocessorTokenReplacement> generateNewAtTokensInReplacements(List<IToken> fileTokens,
			List<PreprocessorTokenReplacement> replacements) {
		// The size is read on every pass because Case 1 removes the following entry. After such a
		// removal, the next pass handles the entry that was two ahead.
		for (int i = 0; i < replacements.size(); i++) {
			PreprocessorTokenReplacement currentReplacement = replacements.get(i);
			// Empty replacements are skipped because every merge below reads the first or last
			// replacement token. Include and conditional replacements are never altered.
			if (currentReplacement.getReplacementTokens().isEmpty()
					|| currentReplacement instanceof PreprocessorIncludeTokenReplacement
					|| currentReplacement instanceof PreprocessorConditionalTokenReplacement) {
				continue;
			}

			// Merge with an @ directly preceding the replacement in the original code (if exists)
			if (isAtToken(fileTokens, currentReplacement.originalTokensStartIndex - 1)) {
				Optional<PreprocessorTokenReplacement> newReplacement = mergeReplacementWithPreviousAtInOriginalCode(
						fileTokens, currentReplacement);
				if (newReplacement.isPresent()) {
					replacements.set(i, newReplacement.get());
					// Later steps must see the merged tokens and the moved start index.
					currentReplacement = newReplacement.get();
				}
			}

			// Case 1 needs the next replacement to start exactly at this one's exclusive end
			// index. It must also be non-empty so its first token can be taken.
			if (isAtToken(CollectionUtils.getLast(currentReplacement.getReplacementTokens()))
					&& i < replacements.size() - 1
					&& currentReplacement.originalTokensEndIndex == replacements.get(i + 1).originalTokensStartIndex
					&& !replacements.get(i + 1).getReplacementTokens().isEmpty()) {
				// Case 1: Replacement ends with @, and next replacement starts at the next token -> they should be merged

				Optional<PreprocessorTokenReplacement> newReplacement = mergeWithNextReplacementAndMergeAtToken(
						replacements, i, currentReplacement);
				if (newReplacement.isPresent()) {
					replacements.set(i, newReplacement.get());
					// The merged replacement now covers the next one's original range, so the next
					// one is dropped to avoid overlapping ranges.
					replacements.remove(i + 1);
					currentReplacement = newReplacement.get();
				}
			} else if (isAtToken(CollectionUtils.getLast(currentReplacement.getReplacementTokens()))
					&& currentReplacement.originalTokensEndIndex < fileTokens.size()) {
				// Case 2: Replacement ends with @, with no adjacent succeeding replacement -> merge with original token
				// (if the replacement is not at the end of the file)

				Optional<PreprocessorTokenReplacement> newReplacement = mergeReplacementWithSucceedingOriginalToken(
						fileTokens, currentReplacement);
				if (newReplacement.isPresent()) {
					replacements.set(i, newReplacement.get());
					currentReplacement = newReplacement.get();
				}
			}

			// This runs last, so @ pairs created inside the tokens are combined after both
			// boundary merges.
			Optional<PreprocessorTokenReplacement> newReplacement = combineAtTokensInsideReplacement(currentReplacement);
			if (newReplacement.isPresent()) {
				replacements.set(i, newReplacement.get());
			}
		}

		return replacements;
	}

	/**
	 * Combines the "@" token directly preceding the replacement in the original code with the replacement's first token
	 * to create an identifier. The replacement's start is moved to the "@"'s position.
	 */
	private static @NonNull Optional<PreprocessorTokenReplacement> mergeReplacementWithPreviousAtInOriginalCode(
			List<IToken> fileTokens, PreprocessorTokenReplacement currentReplacement) {
		CCSMAssert.isTrue(isAtToken(fileTokens, currentReplacement.originalTokensStartIndex - 1),
				"the original code did not have an @ directly before the start of this replacement");
		Optional<PreprocessorTokenReplacement> newReplacement = Optional.empty();
		Optional<IToken> combinedToken = combineAtSyntax(
				fileTokens.get(currentReplacement.originalTokensStartIndex - 1),
				currentReplacement.getReplacementTokens().get(0));
		if (combinedToken.isPresent()) {
			// The tokens are copied because getReplacementTokens returns an UnmodifiableList.
			List<IToken> newReplacementTokens = new ArrayList<>(currentReplacement.getReplacementTokens());
			newReplacementTokens.set(0, combinedToken.get());
			// The start moves back by one so the original @ token becomes part of the replaced
			// range.
			newReplacement = Optional.of(new PreprocessorTokenReplacement(newReplacementTokens,
					currentReplacement.originalTokensStartIndex - 1, currentReplacement.originalTokensEndIndex,
					currentReplacement.preprocessorUsageInformation));
		}
		return newReplacement;
	}

	/**
	 * Combines the first token of the next replacement with this replacement's "@" to create an identifier. The
	 * replacement is extended to the end of the next replacement.
	 */
	private static @NonNull Optional<PreprocessorTokenReplacement> mergeWithNextReplacementAndMergeAtToken(
			List<PreprocessorTokenReplacement> replacements, int replacementIndex,
			PreprocessorTokenReplacement currentReplacement) {
		Optional<PreprocessorTokenReplacement> newReplacement = Optional.empty();
		IToken nextReplacementStartToken = replacements.get(replacementIndex + 1).getReplacementTokens().get(0);
		Optional<IToken> combinedToken = combineAtSyntax(
				CollectionUtils.getLast(currentReplacement.getReplacementTokens()), nextReplacementStartToken);
		if (combinedToken.isPresent()) {
			PreprocessorTokenReplacement nextReplacement = replacements.get(replacementIndex + 1);
			List<IToken> newReplacementTokens = new ArrayList<>(currentReplacement.getReplacementTokens());
			newReplacementTokens.set(newReplacementTokens.size() - 1, combinedToken.get());
			// The next replacement's first token is skipped because it is already fused into the
			// combined token. Example: [x, @] + [foo, bar] gives [x, @foo, bar].
			newReplacementTokens
					.addAll(nextReplacement.getReplacementTokens().subList(1, nextReplacement.getReplacementTokens().size()));
			newReplacement = Optional.of(new PreprocessorTokenReplacement(newReplacementTokens,
					currentReplacement.originalTokensStartIndex, nextReplacement.originalTokensEndIndex,
					currentReplacement.preprocessorUsageInformation));
		}
		return newReplacement;
	}

	/**
	 * Combines the last token of the replacement ("@") with the succeeding original code token to create an identifier.
	 * The replacements' location is extended.
	 */
	private static @NonNull Optional<PreprocessorTokenReplacement> mergeReplacementWithSucceedingOriginalToken(
			List<IToken> fileTokens, PreprocessorTokenReplacement currentReplacement) {
		Optional<PreprocessorTokenReplacement> newReplacement = Optional.empty();
		// The end index is exclusive, so it points at the first original token after the
		// replacement.
		IToken nextToken = fileTokens.get(currentReplacement.originalTokensEndIndex);
		Optional<IToken> combinedToken = combineAtSyntax(
				CollectionUtils.getLast(currentReplacement.getReplacementTokens()), nextToken);
		if (combinedToken.isPresent()) {
			List<IToken> newReplacementTokens = new ArrayList<>(currentReplacement.getReplacementTokens());
			newReplacementTokens.set(newReplacementTokens.size() - 1, combinedToken.get());
			// The end is extended by one so the absorbed original token is covered.
			newReplacement = Optional.of(new PreprocessorTokenReplacement(newReplacementTokens,
					currentReplacement.originalTokensStartIndex, currentReplacement.originalTokensEndIndex + 1,
					currentReplacement.preprocessorUsageInformation));
		}
		return newReplacement;
	}

	/**
	 * Iterates a replacement's tokens to check which pattern "@" "someIdentifier" can be combined to "@someIdentifier".
	 * If this would apply, returns a new replacement, otherwise returns empty.
	 */
	private static @NonNull Optional<PreprocessorTokenReplacement> combineAtTokensInsideReplacement(
			PreprocessorTokenReplacement currentReplacement) {
		UnmodifiableList<IToken> currentReplacementTokens = currentReplacement.getReplacementTokens();
		List<IToken> newReplacementList = new ArrayList<>(currentReplacementTokens.size());
		boolean didChange = false;
		for (int i = 0; i < currentReplacementTokens.size(); i++) {
			// An @ in last position has no following token and is copied unchanged.
			if (isAtToken(currentReplacementTokens, i) && i < currentReplacementTokens.size() - 1) {
				// AT -> combine
				Optional<IToken> combined = combineAtSyntax(currentReplacementTokens.get(i),
						currentReplacementTokens.get(i + 1));
				if (combined.isPresent()) {
					// combined -> replace
					newReplacementList.add(combined.get());
					// Skip the token that was fused into the combined one.
					i++;
					didChange = true;
				} else {
					// Not combinable -> keep the @ token
					newReplacementList.add(currentReplacementTokens.get(i));
				}
			} else {
				// Not a combination -> copy existing token
				newReplacementList.add(currentReplacementTokens.get(i));
			}
		}
		Optional<PreprocessorTokenReplacement> newReplacement = Optional.empty();
		// Empty means no change, and the caller keeps the existing replacement.
		if (didChange) {
			newReplacement = Optional.of(new PreprocessorTokenReplacement(newReplacementList,
					currentReplacement.originalTokensStartIndex, currentReplacement.originalTokensEndIndex,
					currentReplacement.preprocessorUsageInformation));
		}
		return newReplacement;
	}

	private static boolean isAtToken(List<IToken> tokens, int position) {
		// Out-of-range positions count as "not @". For example, a replacement starting at index 0
		// probes -1.
		if (position < 0 || position >= tokens.size()) {
			return false;
		}
		return isAtToken(tokens.get(position));
	}

	private static boolean isAtToken(IToken token) {
		// Both token types are accepted as an @.
		return token.getType() == ETokenType.AT_OPERATOR || token.getType() == ETokenType.AT;
	}

	/**
	 * Combines an '@' token and the token that directly follows it to create a single token. Returns
	 * {@link Optional#empty()} if scanning the combined text does not yield exactly one token.
	 */
	private static Optional<IToken> combineAtSyntax(IToken atToken, IToken nextToken) {
		// The concatenated text is re-scanned. If the scanner does not return exactly one token,
		// the pair stays separate.
		List<IToken> combined = ScannerUtils.getTokens(atToken.getText() + nextToken.getText(),
				atToken.getLanguage(), atToken.getOriginId());
		if (combined.size() != 1) {
			return Optional.empty();
		}
		IToken combinedToken = combined.get(0);
		// The combined token takes the @ token's offset and line, so it is positioned where the @
		// began.
		return Optional.of(combinedToken.newToken(combinedToken.getType(), atToken.getOffset(), atToken.getLineNumber(),
				combinedToken.getText(), "##macro##"));
	}

	private ObjectiveCPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
