package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The state of one parse: the tokens, the entities built so far and the frame of the rule being matched (its state,
 * start, name base and open node). Changes are logged so that a failing alternative can be undone with
 * {@link #snapshot()} and {@link #restore(Snapshot)}.
 */
public class ParserState<STATE extends Enum<STATE>> {

	private final ShallowParserBase<STATE> parser;

	/** The tokens of the parse, shared by all entities. */
	final List<IToken> tokens;

	/** The top-level entities. */
	final List<ShallowEntity> result = new ArrayList<>();

	/** The lists entities were appended to, in order, so that appends can be undone. */
	private final List<List<ShallowEntity>> appendLog = new ArrayList<>();

	/** State of the rule being matched. */
	@Nullable
	STATE state;

	/** Start position of the rule being matched. */
	int ruleStart;

	/** Name base set by {@code markStart()}, negative if unset. */
	int mark = -1;

	/** The node the rule created and has not yet ended. */
	@Nullable
	ShallowEntity node;

	/** The entity that receives the entities of this frame (null: the result list). */
	@Nullable
	private ShallowEntity parent;

	/** The state to use once for the next parse step at the current level, if any. */
	@Nullable
	STATE continuation;

	/** The position at which names are resolved. */
	private int position;

	/** Constructor. */
	ParserState(ShallowParserBase<STATE> parser, List<IToken> tokens) {
		this.parser = parser;
		this.tokens = tokens;
	}

	/** Returns the position up to which tokens are consumed when a name is resolved. */
	public int getCurrentPosition() {
		return position;
	}

	/** Sets the position used by name resolution. */
	void setCurrentPosition(int position) {
		this.position = position;
	}

	/** Saved changeable state. */
	record Snapshot(@Nullable ShallowEntity node, int mark, @Nullable Object continuation, int logSize) {
	}

	/** Takes a snapshot of everything a failing match must undo. */
	Snapshot snapshot() {
		return new Snapshot(node, mark, continuation, appendLog.size());
	}

	/** Returns to the snapshot, removing entities appended since. */
	@SuppressWarnings("unchecked")
	void restore(Snapshot snapshot) {
		node = snapshot.node();
		mark = snapshot.mark();
		continuation = (STATE) snapshot.continuation();
		while (appendLog.size() > snapshot.logSize()) {
			// Entities appended after the snapshot are the last of their lists, so popping the log
			// in reverse removes exactly them and detaches each.
			appendLog.removeLast().removeLast().setParent(null);
		}
	}

	/** Ends the open node (if any) at the position and appends it to its parent or the result. */
	void endNode(int end) {
		if (node == null) {
			return;
		}
		node.setEndTokenIndex(end);
		// The logged list must be the one the node lands in, because restore removes the last
		// entry of each logged list.
		List<ShallowEntity> target = parent == null ? result : parent.children;
		if (parent != null) {
			parent.addChild(node);
		} else {
			result.add(node);
		}
		appendLog.add(target);
		node = null;
	}

	/**
	 * Parses in the given state, starting at the position, as children of the open node (or of the enclosing parent).
	 * With {@code once}, exactly one entity and its continuation chain are parsed; else as many as match.
	 *
	 * @return the position after the parsed entities; -1 if {@code once} and nothing matched
	 */
	int parse(STATE parseState, int start, boolean once) {
		STATE oldState = state;
		int oldRuleStart = ruleStart;
		int oldMark = mark;
		ShallowEntity oldNode = node;
		ShallowEntity oldParent = parent;
		// Entities parsed inside a rule become children of its open node; without one they go to
		// the enclosing parent.
		if (node != null) {
			parent = node;
		}
		try {
			int position = start;
			// This loop ends because parseOne only accepts rules that consume at least one token.
			while (true) {
				int next = parseWithContinuation(parseState, position);
				if (next < 0) {
					// Without once, stopping is not a failure; the result may equal start when
					// nothing matched.
					return once ? RecognizerBase.NO_MATCH : position;
				}
				position = next;
				if (once) {
					return position;
				}
			}
		} finally {
			// The frame is restored even on failure or exception, so the calling rule continues
			// with its own state, mark and node.
			state = oldState;
			ruleStart = oldRuleStart;
			mark = oldMark;
			node = oldNode;
			parent = oldParent;
		}
	}

	/** Parses one entity and the continuations it asks for; -1 if nothing matches. */
	int parseWithContinuation(STATE parseState, int start) {
		int position = parseOne(parseState, start);
		while (position >= 0 && continuation != null) {
			STATE next = continuation;
			// Cleared first so a continuation is used once; only the rule it selects can set a new
			// one. A failing continuation keeps the entity already parsed.
			continuation = null;
			int end = parseOne(next, position);
			if (end < 0) {
				break;
			}
			position = end;
		}
		return position;
	}

	/** Tries the rules of the state in order; returns the end of the first that matches and consumes tokens. */
	private int parseOne(STATE parseState, int start) {
		int[] end = { RecognizerBase.NO_MATCH };
		for (RecognizerBase<STATE> rule : parser.getRules(parseState)) {
			// Each rule starts with a clean frame so leftovers of a failed rule cannot leak into
			// the next.
			state = parseState;
			ruleStart = start;
			mark = -1;
			node = null;
			continuation = null;
			boolean matched = rule.match(this, start, position -> {
				// Rejecting an empty match makes the rule backtrack to other paths and keeps parse
				// loops from stalling.
				if (position <= start) {
					return false;
				}
				// Ends a node the rule opened but never ended; after an endNode step the node is
				// null and this does nothing.
				endNode(position);
				end[0] = position;
				return true;
			});
			if (matched) {
				return end[0];
			}
		}
		return RecognizerBase.NO_MATCH;
	}
}
