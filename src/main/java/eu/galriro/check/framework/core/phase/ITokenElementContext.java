package eu.galriro.check.framework.core.phase;

import com.teamscale.index.metadata.IFileMetadata;
import com.teamscale.wia.EWorkItemType;
import com.teamscale.wia.TeamscaleIssue;
import com.teamscale.wia.TeamscaleIssueId;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SimulinkElementContext;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Input parameter of the {@link ITokenElementVisitor}. Contains all the necessary information for
 * the visitor to perform its operations on the handled element.
 * 
 */
public interface ITokenElementContext {

	/** @return the {@link ELanguage} of the element */
	ELanguage getLanguage();

	/** @return the uniform path of the element, relative to its project */
	String getUniformPath();

	/** @return the CC structure tokens of the element */
	UnmodifiableList<IToken> getTokens(ECodeViewOption codeViewOption) throws CheckException;

	/**
	 * @return Returns the text content for this context, based on the specified
	 *         {@link ECodeViewOption.ETextViewOption}
	 * @throws CheckException if anything goes wrong
	 */
	String getTextContent(ECodeViewOption.ETextViewOption textViewOption) throws CheckException;

	/** @return the root node of the shallow AST of the element */
	ShallowEntity getRootEntity(ECodeViewOption codeViewOption) throws CheckException;

	/** @return the shallow AST of the element */
	UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption codeViewOption) throws CheckException;

	/** @return the type resolution information of the element (if available) */
	ITypeResolution getTypeResolution(ECodeViewOption codeViewOption) throws CheckException;

	/**
	 * Performs local macros and include-preprocessing on the given token stream.
	 * 
	 * The preprocessor currently only works on include and macro definition tokens in a local context
	 * of the current file.
	 * If the language does not have a preprocessor, the input token list is returned.
	 */
	@SuppressWarnings("javadoc")
	default List<IToken> calculateLocalPreprocessedTokens(List<IToken> tokens) {
		// An empty Optional means the language has no local preprocessor, and the tokens are then
		// returned as given.
		Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(getLanguage());
		if (preprocessor.isPresent()) {
			List<IToken> preprocessedTokens = preprocessor.get().preprocess(getUniformPath(), tokens);
			// The list passed here is the same object that is returned, so whatever this call does
			// to it is what the caller receives.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, getUniformPath());
			return preprocessedTokens;
		}
		return tokens;
	}

	/** @return a {@link ClangTranslationUnitWrapper} for this element if available */
	ClangTranslationUnitWrapper getClangTranslationUnitWrapper();

	/** @return additional information about the element in the Simulink context */
	SimulinkElementContext getSimulinkContext();

	/**
	 * Returns the work item attached to the current file, if there is one.
	 *
	 * @throws CheckException
	 *             if retrieving the work item fails
	 */
	default Optional<TeamscaleIssue> getWorkItem() throws CheckException {
		// Using TeamscaleIssue.class as the expected type means the type filter lets every work
		// item through.
		return getWorkItem(TeamscaleIssue.class);
	}

	/**
	 * Version of {@link #getWorkItem()} that only returns the work item if it is of the given type.
	 *
	 * @throws CheckException
	 *             if retrieving the work item fails
	 */
	default <T extends TeamscaleIssue> Optional<T> getWorkItem(Class<T> expectedWorkItemType) throws CheckException {
		// The string path of this element is converted to a UniformPath so that this lookup shares
		// the typed overload below.
		return getWorkItemForUniformPath(UniformPathCompatibilityUtil.convert(getUniformPath()),
				expectedWorkItemType);
	}

	/**
	 * Returns the work item with the given id, trying the uniform path of each work item type in
	 * turn. If no work item is found for the id, an empty {@link Optional} is returned.
	 *
	 * @throws CheckException
	 *             if retrieving the work item fails
	 */
	default Optional<TeamscaleIssue> getWorkItemForId(TeamscaleIssueId id) throws CheckException {
		return getWorkItemForId(id, TeamscaleIssue.class);
	}

	/** @see #getWorkItemForId(TeamscaleIssueId) */
	default <T extends TeamscaleIssue> Optional<T> getWorkItemForId(TeamscaleIssueId id, Class<T> expectedWorkItemType) throws CheckException {
		// Work item types are tried in enum declaration order, and the first match is returned. If
		// an id resolves under several types, only the item for the earliest type is found. A work
		// item of the wrong class counts as no match, so the loop goes on to the next type.
		for (EWorkItemType workItemType : EWorkItemType.values()) {
			Optional<T> result = getWorkItemForUniformPath(id.computeUniformPath(workItemType),
					expectedWorkItemType);
			if (result.isPresent()) {
				return result;
			}
		}
		// Reached when no type yields a work item of the expected class, including when
		// EWorkItemType has no constants.
		return Optional.empty();
	}

	/**
	 * Returns the work item attached to the uniform path. Returns an empty Optional if there is no
	 * work item for this uniform path or if the work item is not of the expected type.
	 *
	 * @throws CheckException
	 *             if retrieving the work item fails
	 */
	default <T extends TeamscaleIssue> Optional<T> getWorkItemForUniformPath(UniformPath uniformPath, Class<T> expectedWorkItemType) throws CheckException {
		// The cast runs only after the isInstance filter, so it cannot throw. A work item of
		// another class gives an empty result, not an exception. Subclasses of the expected type
		// pass the filter.
		return getWorkItemForUniformPath(uniformPath)
				.filter(expectedWorkItemType::isInstance)
				.map(expectedWorkItemType::cast);
	}

	/**
	 * Returns all custom metadata attached to the current file
	 *
	 * @see IFileMetadata
	 *
	 * @return collected metadata
	 */
	List<IFileMetadata> getAllMetadataForCurrentFile();

	/**
	 * Returns metadata of the provided class, empty optional if no such metadata was attached to the
	 * current file
	 *
	 * @see IFileMetadata
	 */
	<T extends IFileMetadata> Optional<T> getMetadataOfType(Class<T> metadataType);

	/**
	 * Fetches the work item attached to the given uniform path, if there is one. Otherwise, returns
	 * empty.
	 */
	Optional<TeamscaleIssue> getWorkItemForUniformPath(UniformPath uniformPath) throws CheckException;

	/**
	 * @return the list of macro expansions applied to the element, or an empty list if no macros were
	 *         expanded.
	 */
	List<PreprocessorTokenReplacement> getPreprocessorExpansions();
}
