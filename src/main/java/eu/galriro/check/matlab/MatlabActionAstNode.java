package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the abstract syntax tree of Matlab action code. A node's tokens cover its children's tokens, in source
 * order. Nodes compare by identity.
 */
public class MatlabActionAstNode {

	/** The node type. */
	private final EMatlabActionEntityType type;

	/** The children in source order. */
	private final List<MatlabActionAstNode> children;

	/** All tokens of the node in source order. */
	private final List<IToken> tokens;

	/** Creates a node without children and tokens. */
	public MatlabActionAstNode(EMatlabActionEntityType type) {
		this(type, Collections.emptyList(), Collections.emptyList());
	}

	/** Creates a node; both lists are copied. */
	public MatlabActionAstNode(EMatlabActionEntityType type, List<MatlabActionAstNode> children, List<IToken> tokens) {
		this.type = type;
		// Copies decouple the node from the caller's lists.
		this.children = new ArrayList<>(children);
		this.tokens = new ArrayList<>(tokens);
	}

	/** Returns the node type. */
	public EMatlabActionEntityType getType() {
		return type;
	}

	/** Returns the children (read-only). */
	public List<MatlabActionAstNode> getChildren() {
		// These are live views, so children added later show up in them.
		return Collections.unmodifiableList(children);
	}

	/** Returns the tokens (read-only). */
	public List<IToken> getTokens() {
		return Collections.unmodifiableList(tokens);
	}

	/** Appends a child and its tokens. */
	public void addChild(MatlabActionAstNode child) {
		children.add(child);
		// The child's tokens are copied at this moment, so a child must be complete before it is
		// added. Tokens it gains afterwards are missing here.
		tokens.addAll(child.getTokens());
	}

	/** Appends a token of this node that belongs to no child. */
	public void addToken(IToken token) {
		// Tokens are appended at the end. Source order holds only if callers interleave addChild
		// and addToken in source order.
		tokens.add(token);
	}
}
