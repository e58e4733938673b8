package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** A shallow parser turns a token stream into a tree of {@link ShallowEntity}s. */
public interface IShallowParser {

	/**
	 * Parses the given tokens and returns the top-level entities. Tokens no rule matches are skipped, so this returns
	 * what could be parsed and never fails.
	 */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens);
}
