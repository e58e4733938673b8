/*
 * Checks how OpenSqlWriteStatement.create reads ABAP write statements (UPDATE, MODIFY, INSERT,
 * DELETE) from their tokens. Each case scans one statement and wraps all of its tokens in a single
 * statement entity. It then passes the entity, the tokens and a fixed type resolution to create.
 * The result is either a statement object, or null for internal-table targets and excluded forms.
 * A statement that is not a write throws IllegalArgumentException.
 */
package eu.galriro.check.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The TYPES lambda ignores its entity argument, so every statement sees the same two declared
 * variables. That is what lets create tell itab apart from a database table such as mara.
 */
class OpenSqlWriteStatementTest {

	/** The host's type resolution: the variables itab and wa are declared. */
	private static final ITypeResolution TYPES = entity -> new ScopedTypeLookup(null,
			List.of(new TypedVariable("itab", "STANDARD TABLE OF mara"), new TypedVariable("wa", "mara")));

	/** Database writes are classified as standard or customer tables; internal tables give null. */
	@Test
	void classifiesDatabaseWrites() {
		// The reported table name is upper-cased ("MARA"), while the start and name tokens keep
		// their source spelling.
		OpenSqlWriteStatement update = create("UPDATE mara FROM wa.");
		assertEquals("MARA", update.getTableName());
		assertEquals("UPDATE", update.getStatementStartToken().getText());
		assertEquals("mara", update.getTableNameToken().getText());
		assertFalse(update.targetsInternalTable());
		assertTrue(update.targetsStandardDatabaseTable());
		// Lower-case keywords are accepted too; ztab is reported as a table, but not as a standard
		// database one.
		assertFalse(create("modify ztab from wa.").targetsStandardDatabaseTable());
		// itab is declared in TYPES as a standard table, so MODIFY on it yields null instead of a
		// statement object.
		assertNull(create("MODIFY itab FROM wa."));
	}

	/** The forms of each statement: excluded forms, internal-table syntax and name rules. */
	@Test
	void distinguishesStatementForms() {
		// In the DELETE FROM form the table name is taken from the token after FROM.
		assertEquals("MARA", create("DELETE FROM mara WHERE matnr = wa.").getTableName());
		assertEquals("ZTAB", create("INSERT INTO ztab VALUES wa.").getTableName());
		assertEquals("MARA", create("INSERT mara FROM wa.").getTableName());
		// A namespaced name such as /ba1/tab is not counted as a standard database table.
		assertFalse(create("DELETE /ba1/tab FROM wa.").targetsStandardDatabaseTable());
		assertFalse(create("UPDATE extract.").targetsStandardDatabaseTable());
		// Each string is either internal-table syntax (TABLE, INDEX, USING KEY, field symbols,
		// object attributes) or a form that create excludes, so each must give null.
		for (String internalOrExcluded : List.of("INSERT wa INTO TABLE itab.", "INSERT INTO itab VALUES wa.",
				"INSERT REPORT prog FROM itab.", "MODIFY TABLE t FROM wa.",
				"MODIFY t FROM wa INDEX 1.", "MODIFY SCREEN.", "MODIFY <fs> FROM wa.", "MODIFY lo_obj->tab FROM wa.",
				"MODIFY ENTITIES OF z.", "UPDATE abcdefghijklmnopq FROM wa.", "DELETE ADJACENT DUPLICATES FROM t.",
				"DELETE TABLE t FROM wa.", "DELETE t USING KEY k.", "DELETE FROM 123.", "DELETE DATASET f.",
				"DELETE FROM SHARED BUFFER t(ab) ID k.", "DELETE FROM MEMORY ID k.", "DELETE 'x'.")) {
			// The statement text is passed as the assertion message, so a failure names the form
			// that was not rejected.
			assertNull(create(internalOrExcluded), internalOrExcluded);
		}
		// A SELECT is not a write statement at all; create rejects it with an exception rather
		// than returning null.
		assertThrows(IllegalArgumentException.class, () -> create("SELECT matnr FROM mara."));
	}

	private static OpenSqlWriteStatement create(String statement) {
		List<IToken> tokens = ScannerUtils.getTokens(statement, ELanguage.ABAP, "Test");
		// The entity is named after the text of its first token, and its start index is 0.
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, "simple statement",
				tokens.getFirst().getText(), tokens, 0);
		// The end index is the token count, so the entity covers every token including the closing
		// period.
		entity.setEndTokenIndex(tokens.size());
		return OpenSqlWriteStatement.create(entity, tokens, TYPES);
	}
}
