/*
 * Splits one method's statements into dotted chains of method calls, notes which tracked
 * identifiers each chain reads and writes, and finds for a chain the earlier chains it depends on.
 * extractMethodCallChains gathers the tracked names from the attributes of the method's parent and
 * from the method's parameters, then builds one chain backward from each
 * identifier-plus-parenthesis position. Chains are keyed by the token offset where they start, so
 * they come out in source order. A name assigned from a chain joins the shared tracked set, so
 * later statements also follow it.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.jspecify.annotations.NonNull;

public class BuilderMethodCallChainsExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Chains are ordered by start offset, so an index only looks at earlier code by looking at
	 * lower indices.
	 */
	public record MethodCallChains(List<MethodCallChain> chains) {
		
		/**
		 * Gives chain i together with all chains it depends on, directly or through other chains,
		 * in source order.
		 */
		public List<MethodCallChain> getRelated(int i) {
			return CollectionUtils.asUnmodifiable(getRelatedRecursive(i).values().stream().toList());
		}

		/**
		 * Walks from the nearest earlier chain back to the first. Removing identifiers once they
		 * match makes only the nearest earlier writer count for each name. For example, if chains
		 * 0 and 1 both write b and chain 2 reads b, chain 2 picks up chain 1, and chain 0 only
		 * through chain 1's own recursion.
		 */
		private TreeMap<Integer, MethodCallChain> getRelatedRecursive(int i) {
			TreeMap<Integer, MethodCallChain> related = new TreeMap<>();
			Set<String> myRelatedIdentifiers = new HashSet<String>(chains.get(i).readingIdentifiers);
			for (int j = i - 1; j >= 0; j--) {
				Set<String> sharedIdentifiers = new HashSet<String>(chains.get(j).writingIdentifiers);
				sharedIdentifiers.retainAll(myRelatedIdentifiers);
				if (!sharedIdentifiers.isEmpty()) {
					myRelatedIdentifiers.removeAll(sharedIdentifiers);
					related.put(chains.get(j).getOffset(), chains.get(j));
					// The TreeMap drops a chain that is reached along several paths, because it is
					// always stored under the same offset.
					related.putAll(getRelatedRecursive(j));
				}
			}
			// The chain itself is always part of the result, even when nothing earlier matches.
			related.put(chains.get(i).getOffset(), chains.get(i));
			return related;
		}

		@Override
		public @NonNull String toString() {
			return chains.stream().map(MethodCallChain::toString).collect(Collectors.joining("\n"));
		}
	}

	public record MethodCallChain(List<MethodCall> calls, Set<String> writingIdentifiers,
			Set<String> readingIdentifiers) {
		public MethodCallChain(List<MethodCall> calls, Set<String> writingIdentifiers, Set<String> readingIdentifiers) {
			this.calls = CollectionUtils.asUnmodifiable(calls);
			this.writingIdentifiers = CollectionUtils.asUnmodifiable(writingIdentifiers);
			this.readingIdentifiers = CollectionUtils.asUnmodifiable(readingIdentifiers);
		}

		/**
		 * Offset of the first token of the first call's qualified name. It needs at least one
		 * call, and extractMethodCallChain always adds one.
		 */
		private int getOffset() {
			return calls.get(0).identifier().get(0).getOffset();
		}

		@Override
		public @NonNull String toString() {
			return writingIdentifiers + " = "
					+ calls.stream().map(MethodCall::toString).collect(Collectors.joining("."))
					+ " // reading from " + readingIdentifiers;
		}
	}

	public record MethodCall(List<IToken> identifier, List<List<IToken>> arguments) {
		public MethodCall(List<IToken> identifier, List<List<IToken>> arguments) {
			this.identifier = CollectionUtils.asUnmodifiable(identifier);
			this.arguments = CollectionUtils.asUnmodifiable(arguments);
		}

		@Override
		public @NonNull String toString() {
			return TokenStreamTextUtils.concatTokenTexts(identifier) + "(" + arguments.stream()
					.map((a -> TokenStreamTextUtils.concatTokenTexts(a))).collect(Collectors.joining(", ")) + ")";
		}
	}

	/**
	 * Throws if the method has no parent.
	 */
	public static @NonNull MethodCallChains extractMethodCallChains(ShallowEntity method) {
		TreeMap<Integer, MethodCallChain> chains = new TreeMap<Integer, MethodCallChain>();
		
		// First, we need a list of all identifiers that we are likely to have to track
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				List.of(Objects.requireNonNull(method.getParent())), EnumSet.of(EShallowEntityType.ATTRIBUTE),
				Set.of("attribute"));
		Set<String> potentialBuilderIdentifiers = new HashSet<String>(attributes.stream().map(ShallowEntity::getName).toList());
		// The last token of each parameter is taken as the parameter's name.
		potentialBuilderIdentifiers.addAll(LanguageFeatureParser.JAVA.getSplitParameterTokens(method).stream()
				.map((p) -> p.getLast().getText()).toList());

		// Now we look at all the method calls
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(List.of(method),
				EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			List<IToken> tokens = statement.includedTokens();
			for (int callIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
				// A later call in the same expression gives a longer chain with the same start
				// offset, which replaces any chain already stored under that key.
				extractMethodCallChain(callIndex, tokens, chains, potentialBuilderIdentifiers);
			}
		}
		return new MethodCallChains(chains.values().stream().toList());
	}

	/**
	 * Builds the chain from its last call backward. In b2 = b1.withX(y).build(), starting at
	 * build, the loop sees ").", finds withX's "(", puts b1.withX(y) in front, and stops at b1.
	 * Because of the "=" before it, b2 is written. The reads are {b1, y}, kept only if tracked.
	 */
	private static void extractMethodCallChain(int callIndex, List<IToken> tokens, TreeMap<Integer, MethodCallChain> chains, Set<String> potentialBuilderIdentifiers) {
		List<MethodCall> chain = new ArrayList<MethodCall>();
		chain.add(extractCall(callIndex, tokens));
		
		// Skips a qualifier such as a.b before the call name, so the loop checks the token in
		// front of the whole name.
		callIndex = getStartOfFullyQualifiedCall(callIndex, tokens);

		while (callIndex >= 2 && tokens.get(callIndex - 1).getType() == ETokenType.DOT
				&& tokens.get(callIndex - 2).getType() == ETokenType.RPAREN) {
			int start = TokenStreamUtils.findMatchingOpeningToken(tokens, callIndex - 3, Set.of(ETokenType.LPAREN, ETokenType.LBRACE), Set.of(ETokenType.RPAREN, ETokenType.RBRACE));
			if (start == -1) {
				LOGGER.warn("Missing open parenthesis in method call chain, skipping rest of call chain");
				break;
			}
			// The matching opening token is the call's "(", so the identifier sits one token
			// before it. Without one it opens a parenthesized expression or cast, where the chain
			// starts.
			if (start == 0 || tokens.get(start - 1).getType() != ETokenType.IDENTIFIER) {
				callIndex = start;
				break;
			}
			// Steps from the "(" to the call's identifier.
			start--;
			chain.addFirst(extractCall(start, tokens));
			callIndex = getStartOfFullyQualifiedCall(start, tokens);
		}
		Set<String> readingIdentifiers = getPossiblyRelatedIdentifiers(chain);
		readingIdentifiers.retainAll(potentialBuilderIdentifiers);
		// Writes start as a copy of the reads, since a builder call is taken to change the objects
		// it reads.
		Set<String> writingIdentifiers = new HashSet<String>(readingIdentifiers);
		if (callIndex > 0 && tokens.get(callIndex - 1).getType() == ETokenType.EQ) {
			writingIdentifiers.add(tokens.get(callIndex - 2).getText());
			// Adds the assigned name to the shared set so that later statements track it as well.
			potentialBuilderIdentifiers.add(tokens.get(callIndex - 2).getText());
		}
		MethodCallChain methodCallChain = new MethodCallChain(chain, writingIdentifiers, readingIdentifiers);
		chains.put(methodCallChain.getOffset(), methodCallChain);
	}

	private static @NonNull Set<@NonNull String> getPossiblyRelatedIdentifiers(List<MethodCall> calls) {
		Set<String> possiblyRelatedIdentifiers = new HashSet<String>();
		// Three tokens means "x.call", so x is the receiver. A longer qualifier is not counted.
		if (calls.get(0).identifier().size() == 3) {
			possiblyRelatedIdentifiers.add(calls.get(0).identifier().get(0).getText());
		}
		for (MethodCall call : calls) {
			for (List<IToken> argument : call.arguments()) {
				if (argument.isEmpty()) {
					warnAboutEmptyArgument(call);
				} else if (argument.get(0).getType() == ETokenType.IDENTIFIER) {
					possiblyRelatedIdentifiers.add(argument.get(0).getText());
				}
			}
		}
		return possiblyRelatedIdentifiers;
	}

	private static @NonNull MethodCall extractCall(int methodCallIdentifierIndex, List<IToken> tokens) {
		int startOfFullyQualifiedCall = getStartOfFullyQualifiedCall(methodCallIdentifierIndex, tokens);
		List<IToken> identifier = tokens.subList(startOfFullyQualifiedCall, methodCallIdentifierIndex + 1);
		// Splits the tokens after the "(" at commas, with parentheses and braces as nesting pairs.
		// Only the split list is used, and the returned offset is ignored.
		Pair<List<List<IToken>>, Integer> parametersAndOffset = TokenStreamUtils.splitWithNestingHalting(tokens.subList(methodCallIdentifierIndex + 2, tokens.size()), ETokenType.COMMA, List.of(ETokenType.LPAREN, ETokenType.LBRACE), List.of(ETokenType.RPAREN, ETokenType.RBRACE));
		return new MethodCall(identifier, parametersAndOffset.getFirst());
	}

	/**
	 * Steps back two tokens for each leading "identifier." pair. For a.b.c( starting at c (index
	 * 4) it goes to 2 and then to 0.
	 */
	private static int getStartOfFullyQualifiedCall(int callIndex, List<IToken> tokens) {
		while(callIndex >= 2 && tokens.get(callIndex - 1).getType() == ETokenType.DOT && tokens.get(callIndex - 2).getType() == ETokenType.IDENTIFIER) {
			callIndex -= 2;
		}
		return callIndex;
	}

	private static void warnAboutEmptyArgument(MethodCall call) {
		if (call.identifier().isEmpty()) {
			LOGGER.warn("Call argument must contain at least one token, but was empty.");
		} else {
			IToken token = call.identifier().getFirst();
			// Token line numbers are zero-based, so one is added for the log message.
			int displayLineNumber = token.getLineNumber() + 1;
			LOGGER.warn(
					"Call argument must contain at least one token, but was empty. Possible syntax error in {} in line {} within {}(...)",
					token.getOriginId(), displayLineNumber, token.getText());
		}
	}

}
