package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * A node of the tree a shallow parser builds. All entities of one parse share one mutable token list and refer to it
 * by start and (exclusive) end index. Entities compare by identity.
 */
public class ShallowEntity {

	/**
	 * Compared by identity in the filters of ShallowEntityTraversalUtils.
	 */
	private final EShallowEntityType type;

	private final @Nullable String subtype;

	private final @Nullable String name;

	/** The token list shared by all entities of the parse. */
	private List<IToken> tokens;

	private int startTokenIndex;

	/** Exclusive end index; negative while not set. */
	private int endTokenIndex = -1;

	private @Nullable ShallowEntity parent;

	/** The children, in token order. */
	final List<ShallowEntity> children = new ArrayList<>();

	/** Constructor. The end index is set later by {@link #setEndTokenIndex(int)}. */
	public ShallowEntity(EShallowEntityType type, @Nullable String subtype, @Nullable String name,
			List<IToken> allTokens, int startTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = allTokens;
		this.startTokenIndex = startTokenIndex;
	}

	/** Adds a child at the end and makes this its parent. */
	public void addChild(ShallowEntity child) {
		children.add(child);
		// The child is not removed from the children of a previous parent, so adding it twice
		// lists it twice.
		child.parent = this;
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype, e.g. "if" or "class". */
	public @Nullable String getSubtype() {
		return subtype;
	}

	/** Returns the name (may be null). */
	public @Nullable String getName() {
		return name;
	}

	/** Returns the parent or null for a top-level entity. */
	public @Nullable ShallowEntity getParent() {
		return parent;
	}

	/** Sets the parent. */
	void setParent(@Nullable ShallowEntity parent) {
		this.parent = parent;
	}

	/** Returns the children. */
	public UnmodifiableList<ShallowEntity> getChildren() {
		return CollectionUtils.asUnmodifiable(children);
	}

	/** Returns whether there are children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns the direct children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		return children.stream().filter(child -> child.type == childType).toList();
	}

	/** Returns the token list shared by all entities of the parse (mutable, not a copy). */
	public List<IToken> getAllTokensOfFile() {
		return tokens;
	}

	/** Returns the index of the first token. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Sets the index of the first token. */
	public void setStartTokenIndex(int startTokenIndex) {
		this.startTokenIndex = startTokenIndex;
	}

	/** Returns the exclusive end index (negative if not set). */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Sets the exclusive end index. */
	public void setEndTokenIndex(int endTokenIndex) {
		this.endTokenIndex = endTokenIndex;
	}

	/** Returns the 1-based line of the first token. */
	public int getStartLine() {
		// Token line numbers are zero-based here, hence the +1.
		return tokens.get(startTokenIndex).getLineNumber() + 1;
	}

	/** Returns the 1-based line of the last token. */
	public int getEndLine() {
		// The max guards an unset end (-1) and an empty entity: start 5, end -1 reads token 5,
		// while start 5, end 9 reads token 8.
		return tokens.get(Math.max(startTokenIndex, endTokenIndex - 1)).getLineNumber() + 1;
	}

	/** Returns the character offset of the first token. */
	public int getStartOffset() {
		return tokens.get(startTokenIndex).getOffset();
	}

	/** Returns the tokens of this entity, children included. */
	public List<IToken> includedTokens() {
		// Throws while the end index is unset, since subList rejects a negative bound. The copy
		// keeps the result stable when filterTokens later rewrites the shared list.
		return List.copyOf(tokens.subList(startTokenIndex, endTokenIndex));
	}

	/** Returns the tokens before the first child, or all tokens if there are no children. */
	public List<IToken> ownStartTokens() {
		if (children.isEmpty()) {
			return includedTokens();
		}
		// Relies on the children being in token order, so the first child has the lowest start.
		return List.copyOf(tokens.subList(startTokenIndex, children.getFirst().startTokenIndex));
	}

	/** Returns the non-empty runs of tokens that belong to this entity and to none of its children. */
	public List<List<IToken>> ownTokens() {
		List<List<IToken>> result = new ArrayList<>();
		int start = startTokenIndex;
		for (ShallowEntity child : children) {
			addSegment(result, start, child.startTokenIndex);
			// For an entity 0-10 with children 2-5 and 7-9, the own runs are [0,2), [5,7) and
			// [9,10).
			start = child.endTokenIndex;
		}
		addSegment(result, start, endTokenIndex);
		return result;
	}

	/**
	 * Empty ranges are dropped, so adjacent children add no empty run.
	 */
	private void addSegment(List<List<IToken>> segments, int start, int end) {
		if (start < end) {
			segments.add(List.copyOf(tokens.subList(start, end)));
		}
	}

	/**
	 * Visits the entities and their descendants in pre-order. The visitor returns whether to descend into the children
	 * of the entity it got.
	 */
	public static void traverse(Collection<ShallowEntity> entities, Predicate<ShallowEntity> visitor) {
		for (ShallowEntity entity : entities) {
			if (visitor.test(entity)) {
				traverse(entity.children, visitor);
			}
		}
	}

	/**
	 * Removes the tokens that match the predicate from the shared token list of the entities and moves the indices of
	 * all entities accordingly.
	 */
	public static void filterTokens(List<ShallowEntity> entities, Predicate<IToken> removeFilter) {
		if (entities.isEmpty()) {
			return;
		}
		// Assumes all given entities share this one list, so rewriting it once covers every
		// entity.
		List<IToken> tokens = entities.getFirst().tokens;
		// One slot more than tokens, so an exclusive end equal to the size maps too. Each old
		// index maps to the number of kept tokens before it. Removing b from "a b c d" gives
		// [0,1,1,2,3], so an index on a removed token moves to the next kept one.
		int[] newIndex = new int[tokens.size() + 1];
		List<IToken> kept = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			newIndex[i] = kept.size();
			if (!removeFilter.test(tokens.get(i))) {
				kept.add(tokens.get(i));
			}
		}
		newIndex[tokens.size()] = kept.size();
		// The list is changed in place, not replaced, so every entity holding it sees the result.
		// It must therefore be mutable.
		tokens.clear();
		tokens.addAll(kept);
		traverse(entities, entity -> {
			entity.startTokenIndex = newIndex[entity.startTokenIndex];
			// An unset end stays negative rather than being mapped.
			if (entity.endTokenIndex >= 0) {
				entity.endTokenIndex = newIndex[entity.endTokenIndex];
			}
			return true;
		});
	}

	/** Removes entities without tokens from the list and, recursively, from the children of the others. */
	public static void collapseEmptyEntities(List<ShallowEntity> entities) {
		// Entities whose end is still unset count as empty and are removed too. The list must be
		// mutable.
		entities.removeIf(entity -> entity.endTokenIndex <= entity.startTokenIndex);
		for (ShallowEntity entity : entities) {
			collapseEmptyEntities(entity.children);
		}
	}

	/** Returns "TYPE: subtype: name (lines a-b)" followed by the children, indented. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTree(builder, "");
		return builder.toString();
	}

	private void appendTree(StringBuilder builder, String indent) {
		builder.append(indent).append(type).append(": ").append(subtype).append(": ").append(name);
		// The guard lets toString run on entities still under construction or with stale indices.
		if (startTokenIndex >= 0 && startTokenIndex < tokens.size() && endTokenIndex >= 0) {
			builder.append(" (lines ").append(getStartLine()).append('-').append(getEndLine()).append(')');
		}
		builder.append('\n');
		for (ShallowEntity child : children) {
			child.appendTree(builder, indent + "  ");
		}
	}
}
