package eu.galriro.check.framework.util.clike;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * One block of a conditional: its type, its condition tokens (empty for else and default) and the
 * statements it holds.
 */
public class ConditionalBlock {

	/** The type of the block. */
	private final EConditionalType type;

	/** The condition tokens, empty if the block has no condition. */
	private final List<IToken> condition;

	/** The statements of the block. */
	private final List<ShallowEntity> statements;

	/** Constructor. */
	public ConditionalBlock(EConditionalType type, List<IToken> condition, List<ShallowEntity> statements) {
		this.type = type;
		// The copies keep the block unchanged if the caller later edits its lists. List.copyOf
		// also rejects null lists and null elements.
		this.condition = List.copyOf(condition);
		this.statements = List.copyOf(statements);
	}

	/** Constructor for blocks without condition. */
	public ConditionalBlock(EConditionalType type, List<ShallowEntity> statements) {
		// Else and default blocks get an empty condition, never null.
		this(type, List.of(), statements);
	}

	/** @see #type */
	public EConditionalType getType() {
		return type;
	}

	/** @see #condition */
	public List<IToken> getCondition() {
		return condition;
	}

	/** @see #statements */
	public List<ShallowEntity> getStatements() {
		return statements;
	}
}
