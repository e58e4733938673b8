package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Base class for checks that need to operate on the exception type that is caught in
 * catch statements in C-like languages.
 * <p>
 * This check will find all catch statements and extract the used exception types. If
 * multi-catches are used (i.e. catching multiple exception types in one statement), the
 * findings will be split.
 * <p>
 * A finding is only created if {@link #createFindingForException(String, ShallowEntity)}
 * returns true.
 * <p>
 * The finding will have the location of the whole catch entity.
 */
public abstract class CatchExceptionCheckBase extends CheckImplementationBase {

	private static final Set<String> TARGET_SUBTYPES = CollectionUtils.asHashSet("catch", "@catch");

	/** Modifiers before the caught type (Java's final, C++'s const), which are skipped. */
	private static final Set<ETokenType> MODIFIERS = Set.of(ETokenType.FINAL, ETokenType.CONST);

	private static final TokenPattern JAVA_ANNOTATIONS_PATTERN = TokenPattern.of()
			.repeated(TokenPattern.of()
					.sequence(ETokenType.AT_OPERATOR)
					.repeated(ETokenType.IDENTIFIER, ETokenType.DOT)
					.sequence(ETokenType.IDENTIFIER)
					.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
			).group(0);

	@Override
	public void execute() throws CheckException {
		// Only catch statements nested in methods are inspected.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.findNestedEntities(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD,
				(__) -> true, EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if (TARGET_SUBTYPES.contains(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> catchArgumentTokens = TokenStreamUtils.tokensBetweenWithNesting(
				entity.ownStartTokens(), ETokenType.LPAREN, ETokenType.RPAREN);

		int numberOfTokens = catchArgumentTokens.size();
		// A catch without parenthesized arguments, or C++'s catch (...), is reported once with a null type.
		if (numberOfTokens == 0 || catchArgumentTokens.getFirst().getType() == ETokenType.SPREAD_OPERATOR) {
			if (createFindingForException(null, entity)) {
				buildFinding(this.getFindingMessage(null), buildLocation().forEntity(entity)).createAndStore();
			}
			return;
		}

		int currentIndex = 0;
		do {
			int classNameStart = skipModifiers(catchArgumentTokens,
					skipAnnotations(catchArgumentTokens, skipModifiers(catchArgumentTokens, currentIndex)));

			int endOfClassName = findLastTokenIndexOfClassName(catchArgumentTokens, classNameStart);
			// Stops the whole statement when no class name is found at the current position, so
			// later alternatives are not examined either.
			if (endOfClassName == -1) {
				return;
			}

			// Example: for catch (java.io.IOException e) the class name spans indices 0..4 and is
			// joined as "java.io.IOException".
			List<IToken> typeTokens = catchArgumentTokens.subList(classNameStart, endOfClassName + 1);
			String className = TokenStreamTextUtils.concatTokenTexts(typeTokens);
			if (createFindingForException(className, entity)) {
				buildFinding(this.getFindingMessage(className), buildLocation().forEntity(entity))
						.createAndStore();
			}

			// find whether there are more types if there are multi-catch tokens
			if (numberOfTokens > endOfClassName + 1
					&& catchArgumentTokens.get(endOfClassName + 1).getType() == ETokenType.OR) {
				currentIndex = endOfClassName + 2; // + 2 to skip | token
			} else {
				// no further types declared by multi-catch
				return;
			}
		} while (currentIndex < numberOfTokens);
	}

	private static int skipModifiers(List<IToken> tokens, int index) {
		while (index < tokens.size() - 1 && MODIFIERS.contains(tokens.get(index).getType())) {
			index++;
		}
		return index;
	}

	private int skipAnnotations(List<IToken> tokens, int startIndex) {
		// Annotations on catch parameters are only handled for Java.
		if (context.getLanguage() != ELanguage.JAVA) {
			return startIndex;
		}
		TokenPatternMatch match = JAVA_ANNOTATIONS_PATTERN.matchAtStartOf(
				tokens.subList(startIndex, tokens.size()));
		if (match == null) {
			return startIndex;
		}

		// Returns the index of the first token after the annotations, or startIndex when none
		// matched.
		return startIndex + match.groupTokenCount(0).orElse(0);
	}

	/**
	 * Finds the last token of the qualified class name inside of the catch arguments in
	 * token list. If the first token is not the start of the class name, return -1.
	 * <p>
	 * For example in {@code catch (UnknownHostException e)} the argument tokens are
	 * {@code UnknownHostException} and {@code e}; starting at index 0 returns {@code 0}.
	 * <p>
	 * Also supports Java's fully qualified class names like
	 * {@code java.util.regex.PatternSyntaxException} where the returned index must point
	 * to the last token of the class name, so the identifier before {@code e}.
	 *
	 * @param tokens
	 * 		The token list
	 * @param startIndex
	 * 		The tokens index to start the search from, should point at the beginning of
	 * 		the class name.
	 * @return the index of the last token of the class name or -1 for error case
	 */
	public static int findLastTokenIndexOfClassName(List<IToken> tokens, int startIndex) {
		// Callers must pass an index within the list; an out-of-range index makes get throw.
		if (tokens.get(startIndex).getType() == ETokenType.ID) {
			// for C#, which assigns other tokens than it maybe should
			return startIndex;
		}
		if (tokens.get(startIndex).getType() != ETokenType.IDENTIFIER) {
			return -1;
		}

		int currentIndex = startIndex;
		int numberOfTokens = tokens.size();
		// find whether there's another part of the fully qualified exception type
		// parts are joined by . (Java, C#) or :: (C++)
		while (numberOfTokens > currentIndex + 2
				&& (tokens.get(currentIndex + 1).getType() == ETokenType.DOT
						|| tokens.get(currentIndex + 1).getType() == ETokenType.DOUBLE_COLON)
				&& tokens.get(currentIndex + 2).getType() == ETokenType.IDENTIFIER) {
			currentIndex += 2; // currentIndex += 2 to skip . token and look at the next
		}
		return currentIndex;
	}

	/**
	 * Returns whether a finding should be created for the catch statement.
	 * Called for each used exception type in case of multi-catches.
	 *
	 * @param exceptionType
	 * 		The full name of the caught exception type as string, e.g. {@code "Exception"}
	 * 		or {@code "java.lang.RuntimeException"}; {@code null} if nothing is caught by
	 * 		the statement
	 * @param currentCatch
	 * 		The entity of the catch statement
	 * @return true if a finding should be created
	 */
	protected abstract boolean createFindingForException(@Nullable String exceptionType, ShallowEntity currentCatch)
			throws CheckException;

	/**
	 * Returns the finding message for the caught exception type.
	 *
	 * @param exceptionType
	 * 		the type as reported by {@link #createFindingForException}
	 * 		may be {@code null}
	 */
	protected abstract String getFindingMessage(@Nullable String exceptionType);
}
