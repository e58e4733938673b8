package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** A preprocessor that turns the tokens of a file into its preprocessed tokens. */
public interface IPreprocessor {

	/**
	 * Preprocesses the given tokens of a file.
	 * 
	 * @param uniformPath the path of the file, used for logging and as origin of newly scanned tokens
	 * @param tokens      the tokens of the file; not changed
	 * @return a fresh, mutable list of the preprocessed tokens
	 */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);
}
