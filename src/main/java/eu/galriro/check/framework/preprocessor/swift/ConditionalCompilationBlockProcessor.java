/*
 * Resolves one Swift #if ... #endif block against a compiler configuration by computing the token
 * ranges to delete, so that at most the body of the first clause whose condition holds survives.
 * processBlock splits the block into clauses and validates them, then feeds each clause in order
 * to a small state machine whose transitions append removal regions to one shared list. When a
 * kept body is entered, any nested #if blocks inside it are processed recursively and their
 * regions join the same list. The result carries all regions plus the index of the last removed
 * token, so a caller can resume scanning after the block.
 */
package eu.galriro.check.framework.preprocessor.swift;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.preprocessor.c.PreprocessorConditionalTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.swift.ConditionalCompilationClauses.ClauseInfo;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Unmodifiable;
import org.jspecify.annotations.NonNull;

class ConditionalCompilationBlockProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * INIT waits for the #if; REMOVE_NEXT keeps the body just entered and waits for the clause
	 * after it; REMOVING_BREAKABLE removes text until a true #elseif or an #else; REMOVING_ALL
	 * removes everything through #endif; FINISHED is set only when an #endif is handled.
	 */
	private enum ProcessingState {
		INIT, REMOVE_NEXT, REMOVING_BREAKABLE, REMOVING_ALL, FINISHED
	}

	/**
	 * The region ending at this block's #endif is always added last, after any nested regions, and
	 * lastRemovalEndIndex is the inclusive index of its final token.
	 */
	public record ConditionalRegionResult(
			int lastRemovalEndIndex,
			@NonNull List<PreprocessorTokenReplacement> deletions) {

	}

	private final @Unmodifiable List<ClauseInfo> clauseInfos;

	private final @Unmodifiable List<IToken> tokens;

	private final SwiftCompilerControlConfig config;

	/**
	 * Filled in clause order by this block's transitions and by every nested block processed
	 * inside a kept body.
	 */
	private final List<PreprocessorTokenReplacement> removalRegions = new ArrayList<>();

	private ProcessingState currentState = ProcessingState.INIT;

	/**
	 * The clause where the current removal run began; it is set on entering REMOVING_BREAKABLE or
	 * REMOVING_ALL and read when that run is closed.
	 */
	private ClauseInfo currentRemovalStartClause = null;

	private ConditionalCompilationBlockProcessor(@NonNull List<IToken> tokens, @NonNull SwiftCompilerControlConfig config,
			@NonNull List<ClauseInfo> clauseInfos) {
		this.tokens = tokens;
		this.config = config;
		this.clauseInfos = clauseInfos;
	}

	public static @NonNull ConditionalRegionResult processBlock(@NonNull List<IToken> tokens, int startIndex,
			@NonNull SwiftCompilerControlConfig config) throws ProcessingException {
		Preconditions.checkNotNull(tokens);
		Preconditions.checkNotNull(config);
		Preconditions.checkElementIndex(startIndex, tokens.size(), "Start tokenIndex must be within token list");
		Preconditions.checkArgument(SwiftCompilerControlStatements.isIf(tokens.get(startIndex)),
				"Token at start tokenIndex must be '#if'");

		return processBlockInternal(tokens, startIndex, config);
	}

	private static @NonNull ConditionalRegionResult processBlockInternal(@NonNull List<IToken> tokens, int startIndex,
			@NonNull SwiftCompilerControlConfig config) throws ProcessingException {
		// Extraction and validation happen before any state change, so a malformed block fails
		// with its origin and line instead of producing partial regions.
		List<ClauseInfo> clauseInfos = ConditionalCompilationClauses.extractClauses(tokens, startIndex);
		Optional<String> maybeValidationMessage = ConditionalCompilationClauses.validateClauses(clauseInfos);
		if (maybeValidationMessage.isPresent()) {
			IToken startToken = tokens.get(startIndex);
			throw new ProcessingException(
					"Invalid conditional compilation block in '%s:%d' : %s".formatted(startToken.getOriginId(),
							startToken.getLineNumber() + 1, maybeValidationMessage.get()));
		}

		ConditionalCompilationBlockProcessor processor = new ConditionalCompilationBlockProcessor(tokens, config,
				clauseInfos);
		return processor.processClauses();
	}

	private @NonNull ConditionalRegionResult processClauses() throws ProcessingException {
		// A clause arriving after FINISHED throws, so any clause following the #endif makes the
		// whole block fail.
		for (int clauseIndex = 0; clauseIndex < clauseInfos.size(); clauseIndex++) {
			ClauseInfo currentClause = clauseInfos.get(clauseIndex);
			processClause(currentClause, clauseIndex);
		}

		// Only finishWithEndif sets FINISHED, so any other state here means no #endif was handled.
		if (currentState != ProcessingState.FINISHED) {
			throw new ProcessingException(
					"End state not reached after processing %d clauses".formatted(clauseInfos.size()));
		}

		if (removalRegions.isEmpty()) {
			throw new ProcessingException(
					"Processing of %d clauses did not result in any replacements".formatted(clauseInfos.size()));
		}

		// originalTokensEndIndex is exclusive, so an #endif region ending at 42 yields 41; a
		// parent block then resumes its search at 42.
		int lastRemovalEndIndex = removalRegions.get(removalRegions.size() - 1).originalTokensEndIndex - 1;
		return new ConditionalRegionResult(lastRemovalEndIndex, removalRegions);
	}

	private void processClause(ClauseInfo currentClause, int clauseIndex) throws ProcessingException {
		switch (currentState) {
		case INIT -> processStateInit(currentClause, clauseIndex);
		case REMOVE_NEXT -> processStateRemoveNext(currentClause);
		case REMOVING_BREAKABLE -> processStateRemovingBreakable(currentClause, clauseIndex);
		case REMOVING_ALL -> processStateRemovingAll(currentClause);
		case FINISHED -> throw new ProcessingException("Attempt to process clause while already in end state: " + currentClause);
		default -> throw new ProcessingException("Reached invalid state while processing: " + currentClause);
		}
	}

	private void processStateInit(ClauseInfo currentClause, int clauseIndex) throws ProcessingException {
		// Example: "#if A x #else y #endif" with A true removes only the #if directive here, scans
		// x for nested blocks, then removes from #else through #endif.
		if (evaluateCondition(currentClause.conditionTokens())) {
			logStateChange(ProcessingState.REMOVE_NEXT, currentClause);
			storeRegionRemoval(currentClause, currentClause);
			// The kept body runs from just after this directive up to the next clause's directive.
			processNestedBlockIfNeeded(currentClause.indexAfter(), clauseInfos.get(clauseIndex + 1).tokenIndex());
			currentState = ProcessingState.REMOVE_NEXT;
		} else {
			// Nothing is stored yet; the removal starting at #if is closed later by a true
			// #elseif, an #else or the #endif.
			logStateChange(ProcessingState.REMOVING_BREAKABLE, currentClause);
			currentRemovalStartClause = currentClause;
			currentState = ProcessingState.REMOVING_BREAKABLE;
		}
	}

	private void processStateRemoveNext(ClauseInfo currentClause) throws ProcessingException {
		// The kept body was the last clause, so only the #endif directive itself is removed.
		if (SwiftCompilerControlStatements.isEndif(currentClause.token())) {
			finishWithEndif(currentClause, currentClause);
		} else if (SwiftCompilerControlStatements.isElse(currentClause.token())
				|| SwiftCompilerControlStatements.isElseif(currentClause.token())) {
			logStateChange(ProcessingState.REMOVING_ALL, currentClause);
			currentRemovalStartClause = currentClause;
			currentState = ProcessingState.REMOVING_ALL;
		} else {
			throw new ProcessingException("Invalid state: '%s' with %s".formatted(currentState, currentClause));
		}
	}

	private void processStateRemovingBreakable(ClauseInfo currentClause, int clauseIndex) throws ProcessingException {
		if (SwiftCompilerControlStatements.isEndif(currentClause.token())) {
			finishWithEndif(currentClause, currentRemovalStartClause);
		} else if (SwiftCompilerControlStatements.isElseif(currentClause.token())) {
			// A false #elseif stays inside the running removal; a true one closes it and keeps its
			// own body.
			if (evaluateCondition(currentClause.conditionTokens())) {
				continueWithRemoveNext(currentClause, clauseIndex);
			} else {
				logStateChange(currentState, currentClause);
			}
		} else if (SwiftCompilerControlStatements.isElse(currentClause.token())) {
			// With A false in "#if A x #else y #endif", the region runs from #if through the #else
			// directive, and y is kept.
			continueWithRemoveNext(currentClause, clauseIndex);
		} else {
			throw new ProcessingException("Invalid state: '%s' with %s".formatted(currentState, currentClause));
		}
	}

	private void processStateRemovingAll(ClauseInfo currentClause) throws ProcessingException {
		if (SwiftCompilerControlStatements.isEndif(currentClause.token())) {
			finishWithEndif(currentClause, currentRemovalStartClause);
		} else if (!SwiftCompilerControlStatements.isElse(currentClause.token())
				&& !SwiftCompilerControlStatements.isElseif(currentClause.token())) {
			throw new ProcessingException("Invalid state: '%s' with %s".formatted(currentState, currentClause));
		} else {
			logStateChange(currentState, currentClause);
		}
	}

	private void finishWithEndif(ClauseInfo currentClause, ClauseInfo removalStartClause) {
		logStateChange(ProcessingState.FINISHED, currentClause);
		// The start clause differs by state: the #endif itself after a kept body, or the clause
		// that began the running removal.
		storeRegionRemoval(removalStartClause, currentClause);
		currentState = ProcessingState.FINISHED;
	}

	private void continueWithRemoveNext(ClauseInfo currentClause, int clauseIndex) {
		logStateChange(ProcessingState.REMOVE_NEXT, currentClause);
		// The removal covers everything from its start clause through this clause's directive
		// line, including the skipped bodies.
		storeRegionRemoval(currentRemovalStartClause, currentClause);
		currentState = ProcessingState.REMOVE_NEXT;
		processNestedBlockIfNeeded(currentClause.indexAfter(), clauseInfos.get(clauseIndex + 1).tokenIndex());
	}

	/** Finds nested blocks between the given token indices and triggers their processing. */
	private void processNestedBlockIfNeeded(int startIndex, int endIndex) {
		int nextStartIndex = startIndex;
		// The search is bounded by the next clause's directive, so only #if blocks inside the kept
		// body are handled here.
		int nextIfIndex = SwiftCompilerControlStatements.findFirstIfDirective(tokens, nextStartIndex, endIndex);
		while (nextIfIndex >= 0) {
			try {
				ConditionalRegionResult results = processBlockInternal(tokens, nextIfIndex, config);
				removalRegions.addAll(results.deletions());
				// Resuming after the nested block's last removed token stops its inner #if
				// directives from being processed again at this level.
				nextStartIndex = results.lastRemovalEndIndex() + 1;
			} catch (Exception e) {
				IToken ifToken = tokens.get(nextIfIndex);
				LOGGER.warn(
						"Swift conditional compilation block (nested '{}') could not be processed at '{}:{}'. Attempting to continue, but processing will be incomplete.",
						ifToken.getText(), ifToken.getOriginId(), ifToken.getLineNumber() + 1, e);

				// Upon failure, continue searching after the failed '#if'.
				nextStartIndex = nextIfIndex + 1;
			}
			nextIfIndex = SwiftCompilerControlStatements.findFirstIfDirective(tokens, nextStartIndex, endIndex);
		}
	}

	private void storeRegionRemoval(ClauseInfo startClause, ClauseInfo endClause) {
		PreprocessorTokenReplacement replacement;
		// Regions starting at the '#if' become plain removals; later regions are stored as conditional replacements
		// referring to the block's '#if' token.
		if (SwiftCompilerControlStatements.isIf(startClause.token())) {
			// The range spans from the start clause's directive to just past the end clause's
			// directive, with the end index exclusive.
			replacement = new PreprocessorTokenReplacement(CollectionUtils.emptyList(), startClause.tokenIndex(),
					endClause.indexAfter(), null);
		} else {
			ClauseInfo firstClause = clauseInfos.get(0);
			replacement = new PreprocessorConditionalTokenReplacement(firstClause.token(), CollectionUtils.emptyList(),
					startClause.tokenIndex(), endClause.indexAfter(), null);
		}
		logRemovalRegion(tokens, replacement);
		removalRegions.add(replacement);
	}

	private void logStateChange(ProcessingState nextState, ClauseInfo currentClause) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("STATE-CHANGE {} -> {}: {}", currentState, nextState, currentClause);
		}
	}

	private static void logRemovalRegion(List<IToken> tokens, PreprocessorTokenReplacement replacement) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("REMOVAL-REGION {}-{} :\n=====\n{}\n=====", replacement.originalTokensStartIndex,
					replacement.originalTokensEndIndex - 1, TokenStreamTextUtils.concatTokenTexts(tokens
							.subList(replacement.originalTokensStartIndex, replacement.originalTokensEndIndex)));
		}
	}

	private boolean evaluateCondition(List<IToken> conditionTokens) throws ProcessingException {
		try {
			// Evaluation errors are rethrown as ProcessingException, which a parent block's nested
			// processing catches and logs before continuing.
			return SwiftCompilationCondition.evaluate(conditionTokens, config);
		} catch (EvaluationException e) {
			throw new ProcessingException("Condition evaluation failed: " + e.getMessage(), e);
		}
	}

}
