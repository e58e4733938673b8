package eu.galriro.check.framework.util.cpp.alignment;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts alignment information (size, alignment, padding) from an entity.
 * 
 * @param <T>
 *            the kind of information extracted
 */
public interface IAlignmentInfoExtractor<T> {

	/** Returns whether this extractor handles the given entity. */
	boolean isApplicable(ShallowEntity entity);

	/**
	 * Extracts the alignment information of the entity.
	 * 
	 * @param nonPreprocessedTokens
	 *            the tokens of the file before preprocessing
	 * @param architectureWordSizeInBytes
	 *            the word size, e.g. the size of pointers
	 */
	T extract(ShallowEntity entity, List<IToken> nonPreprocessedTokens, int architectureWordSizeInBytes);
}
