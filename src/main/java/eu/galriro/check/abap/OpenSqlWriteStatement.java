package eu.galriro.check.abap;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.EnumSet;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Representation of an ABAP write statement. Write statements do DML on
 * database tables or internal tables, descendants represent concrete types.
 */
public abstract class OpenSqlWriteStatement {

	/**
	 * The tokens of this statement. Can be assumed as constant including the dot for
	 * all descendants
	 */
	protected List<IToken> tokens;

	/**
	 * The entity this statement appears in.
	 */
	protected ShallowEntity entity;

	/**
	 * The type resolution result required to determine if the declared type of a
	 * variable is complex.
	 */
	protected ITypeResolution typeResolution;

	/**
	 * Constructor for use in sub classes
	 * 
	 * @param entity         The current entity for type resolution.
	 * @param tokens         The tokens of the entire DML statement
	 * @param typeResolution The type resolution required to determine if the
	 *                       declared type of a variable is complex.
	 */
	private OpenSqlWriteStatement(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
		// The list is wrapped unmodifiable, so subclasses cannot change the tokens through this
		// field.
		this.entity = entity;
		this.tokens = CollectionUtils.asUnmodifiable(tokens);
		this.typeResolution = typeResolution;
	}

	/** Returns the index of the table identifier */
	protected int getTableTokenIndex() {
		// The table name directly follows the statement keyword, e.g. MODIFY dbtab. Subclasses
		// shift this for FROM or INTO forms.
		return 1;
	}

	/**
	 * <p>
	 * Determines if this statement has an ITAB syntax.
	 * </p>
	 * <p>
	 * This method should NOT serve to detect whether an identifier serving as a
	 * complex structure is this same structure as in the same statement there may
	 * also be be complex parameters in some clauses which ARE referring to a
	 * complex structure. This should be handled by
	 * {@link #targetsInternalTable()}
	 * </p>
	 */
	protected abstract boolean hasSureITabSyntax();

	/**
	 * @return true if this statement has an ITAB syntax or targets an internal
	 *         table using a simple structure.
	 * @see {@link #hasSureITabSyntax()}
	 */
	public boolean targetsInternalTable() {
		if (hasSureITabSyntax()) {
			return true;
		}

		int nameStartIndex = getTableTokenIndex();

		// Field symbols (<fs>) and member accesses (obj->tab, cls=>tab) are reported as internal
		// tables without consulting type resolution.
		if (isFieldSymbolStart(nameStartIndex) || isClassMemberStart(nameStartIndex)) {
			// In this case we cannot really tell if this could target an ITAB
			// directly or be part of the tables parameter.
			// So treat this as an ITAB.
			return true;
		}

		String tableName = tokens.get(nameStartIndex).getText();

		// A name longer than 16 characters, e.g. one of 17, or a token starting with "(" counts as
		// an internal table. Only other names go to type resolution.
		if (tableName.length() > 16 || tableName.startsWith("(")) {
			// then it can be treated as an internal table
			return true;
		} else {
			// otherwise we need to check whether it's a structure or internal table
			return AbapCheckUtils.isVariable(tableName, entity, typeResolution);
		}
	}

	/**
	 * Returns the first statement token (INSERT / MODIFY) as required for finding
	 * location.
	 */
	public IToken getStatementStartToken() {
		return tokens.getFirst();
	}

	/** Returns the upper case name of the table. */
	public String getTableName() {
		return getTableNameToken().getText().toUpperCase();
	}

	/**
	 * Returns the token containing the TABLE NAME
	 */
	public IToken getTableNameToken() {
		return tokens.get(getTableTokenIndex());
	}

	/** Check if the token stream starts with something like `<fsx>` */
	private boolean isFieldSymbolStart(int index) {
		// Requires tokens at index and index + 2 plus at least one more token after them, which is
		// usually the final dot.
		if (tokens.size() <= index + 2) {
			return false;
		}

		// Matches "<", name, ">" starting at index.
		return tokens.get(index).getType() == ETokenType.LT && tokens.get(index + 2).getType() == ETokenType.GT;
	}

	private static final EnumSet<ETokenType> MEMBER_ARROWS = EnumSet.of(ETokenType.ARROW, ETokenType.EQGT);

	/**
	 * Check if the token stream matches the syntax
	 *
	 * <pre>
	 * TABLE->MEMBER
	 * </pre>
	 *
	 * or
	 *
	 * <pre>
	 * TABLE=>MEMBER
	 * </pre>
	 */
	private boolean isClassMemberStart(int index) {
		// Requires the name, the arrow and at least one further token after the arrow.
		if (tokens.size() <= index + 2) {
			return false;
		}
		return MEMBER_ARROWS.contains(tokens.get(index + 1).getType());
	}

	/**
	 * @return true if a table is specified, and if this table is a standard table
	 *         (and not a customer, partner or Y/Z developer table)
	 * @see #targetsInternalTable()
	 */
	public boolean targetsStandardDatabaseTable() {
		// Internal tables are never standard database tables
		if (targetsInternalTable()) {
			return false;
		}
		// The prefix and name checks below compare lowercase text, while getTableName returns
		// upper case. They depend on normalizeVariable producing lowercase output.
		String currentTableName = LanguageFeatureParser.ABAP.normalizeVariable(getTableName());

		// User defined tables are named e.g. /BA1/ABC, ZABC or YTAB_SOMETHING in
		// general
		if (StringUtils.startsWithOneOf(currentTableName, "/", "y", "z")) {
			return false;
		}

		// EXTRACT and TOTAL tables have reserved names and are therefore never standard.
		if (currentTableName.equals("extract") || currentTableName.equals("total")) {
			return false;
		}

		return true;
	}

	/**
	 * @param entity         The current entity for type resolution.
	 * @param tokens         tokens from [INSERT/MODIFY/...] to the final [DOT] of a
	 *                       function call. Not null or empty, first tokens is the
	 *                       first statement token (either INSERT / MODIFY /...)
	 * @param typeResolution The type resolution required to determine if the
	 *                       declared type of a variable is complex.
	 * @return the DML statement specialized in the table syntax, or
	 *         <code>null</code> if nothing of that sort was found or the
	 *         statement targets an internal table.
	 */
	public static OpenSqlWriteStatement create(ShallowEntity entity, List<IToken> tokens,
			ITypeResolution typeResolution) {
		// The first token must be INSERT, MODIFY, UPDATE or DELETE. Any other type reaches the
		// default branch and throws.
		ETokenType type = tokens.get(0).getType();

		// The second token must be an identifier or a keyword
		if (tokens.size() < 2 || !EnumSet.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD)
				.contains(tokens.get(1).getType().getTokenClass())) {
			return null;
		}

		OpenSqlWriteStatement statement = null;
		switch (type) {
		case INSERT:
			// This could also be a dynamic form (speak: the table name is passed as string
			// value) or TEXTPOOLS
			if (!TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.REPORT)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.LPAREN)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.TEXTPOOL)) {
				statement = filterInternal(new TableInsert(entity, tokens, typeResolution));
			}
			break;
		case MODIFY:
			// This could also be a dynamic form (speak: the table name is passed as string
			// value), and is excluded in the filter.
			if (!TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.SCREEN)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.LINE)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.AUGMENTING,
							ETokenType.ENTITIES)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.ENTITIES)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.ENTITY)) {
				statement = filterInternal(new TableModify(entity, tokens, typeResolution));
			}
			break;
		case UPDATE:
			// This could also be a dynamic form (speak: the table name is passed as string
			// value)
			statement = filterInternal(new TableUpdate(entity, tokens, typeResolution));
			break;
		case DELETE:
			// Dataset, dynpro, report, textpool and cluster deletions yield null. Only the
			// remaining forms are treated as table deletes.
			if (!TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.DATASET)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.DYNPRO)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.REPORT)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.TEXTPOOL)
					// Clusters in the shared buffer or memory
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.SHARED,
							ETokenType.BUFFER)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.SHARED,
							ETokenType.MEMORY)
					// Clusters in the memory
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.MEMORY)) {
				statement = filterInternal(new TableDelete(entity, tokens, typeResolution));
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported statement type " + type);
		}
		// Null means either an excluded form or a statement that targets an internal table.
		return statement;
	}

	/**
	 * Returns <code>null</code> if the statement targets an internal table,
	 * otherwise the statement itself.
	 */
	private static OpenSqlWriteStatement filterInternal(OpenSqlWriteStatement statement) {
		if (statement.targetsInternalTable()) {
			return null;
		}
		return statement;
	}

	/** Represents a `DELETE tableName` statement. */
	private static class TableDelete extends OpenSqlWriteStatement {

		/** @see {@link OpenSqlWriteStatement#OpenSqlWriteStatement} */
		public TableDelete(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		/**
		 * {@inheritDoc} adds the FROM case.
		 */
		@Override
		protected int getTableTokenIndex() {
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM)) {
				// DELETE FROM TAB WHERE
				return 2;
			}
			// DELETE TAB FROM
			return 1;
		}

		@Override
		public boolean hasSureITabSyntax() {
			// DELETE TABLE, DELETE ADJACENT DUPLICATES or an INDEX anywhere in the statement
			// always mean internal-table syntax.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.TABLE)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.ADJACENT, ETokenType.DUPLICATES)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX)) {
				return true;
			}
			// DELETE TABLE itab USING KEY name [TRANSPORTING comps]. -> TABLE
			if (TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING, ETokenType.KEY)) {
				return true;
			}

			// handle (at least the more general cases) of DELETE FROM tab.
			// so we match a tab name which consist of digits which is obvious not a table
			// (so it is a structure)
			int indexOfFrom = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.FROM);
			// The FROM rule is checked last. If FROM is present, the digit test alone decides:
			// "123" yields true, any other text yields false.
			if (indexOfFrom != -1) {
				String text = tokens.get(indexOfFrom + 1).getText();
				return text.chars().allMatch(Character::isDigit);
			}

			return false;
		}

	}

	/** Represents a `INSERT itab/INSERT INTO itab` statement */
	private static class TableInsert extends OpenSqlWriteStatement {
		/** @see {@link OpenSqlWriteStatement#OpenSqlWriteStatement} */
		public TableInsert(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		/**
		 * {@inheritDoc} adds the INTO case.
		 */
		@Override
		protected int getTableTokenIndex() {
			if (TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.INTO)) {
				return 2;
			}

			return 1;
		}

		@Override
		public boolean hasSureITabSyntax() {
			// INSERT [TABLE] ITAB [INDEX idx].
			// INSERT INTO ITAB [INDEX idx]
			boolean hasInsertIntoConsecutive = TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.INTO);
			// Only INSERT ... INTO with INTO not in second position counts, e.g. INSERT wa INTO
			// TABLE itab. INSERT INTO dbtab VALUES wa is false unless INDEX appears.
			boolean hasInsertIntoAnywhere;
			if (!hasInsertIntoConsecutive) {
				hasInsertIntoAnywhere = TokenStreamUtils.containsAll(tokens, 0, tokens.size() - 1, ETokenType.INSERT,
						ETokenType.INTO);
			} else {
				hasInsertIntoAnywhere = false;
			}
			return (hasInsertIntoAnywhere && !hasInsertIntoConsecutive)
					|| (TokenStreamUtils.containsAny(tokens, ETokenType.INDEX));
		}
	}

	/** Represents a `MODIFY itab` statement */
	private static class TableModify extends OpenSqlWriteStatement {
		/** @see {@link OpenSqlWriteStatement#OpenSqlWriteStatement} */
		protected TableModify(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		public boolean hasSureITabSyntax() {

			// MODIFY TABLE itab [FROM wa] INDEX idx.
			// MODIFY TABLE itab [FROM wa] TRANSPORTING comps.
			// MODIFY TABLE itab [FROM wa].
			return TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.TABLE)
					// MODIFY itab [FROM wa] [INDEX idx].
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX, ETokenType.TRANSPORTING,
							ETokenType.ASSIGNING, ETokenType.WHERE)
					// MODIFY TABLE classobj->table REFERENCE INTO dref.
					// MODIFY TABLE itab REFERENCE INTO dref.
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.REFERENCE,
							ETokenType.INTO)
					// MODIFY TABLE itab USING KEY name [TRANSPORTING comps].
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING,
							ETokenType.KEY);
		}
	}

	/** Represents a `UPDATE dbtab/specific_thing FROM tab` statement */
	private static class TableUpdate extends OpenSqlWriteStatement {
		/** @see {@link OpenSqlWriteStatement#OpenSqlWriteStatement} */
		protected TableUpdate(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		/**
		 * Updates are always treated as targeting DB tables.
		 */
		@Override
		public boolean hasSureITabSyntax() {
			// With this false, only the name checks in targetsInternalTable decide whether an
			// UPDATE is reported.
			return false;
		}

	}
}
