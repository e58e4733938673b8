/*
 * Checks WorkItemLocationBuilder on a manual test case written as TOML and scanned as NL_TESTS.
 * parse builds by hand the entity tree the builder walks, using fixed token index ranges into
 * TEST_CASE. Changing TEST_CASE therefore means recounting those indices. The test checks
 * locations for the whole work item, for attributes by name with and without field offsets, and
 * for a test step's action or expected result. Each location reports both raw file offsets and
 * offsets within the field's value.
 */
package eu.galriro.check.framework.core;

import static eu.galriro.check.framework.core.TestCheckContext.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamscale.wia.ManualTestCase;
import com.teamscale.wia.TeamscaleIssueId;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/** Tests locations in a manual test case given as TOML. */
class WorkItemLocationBuilderTest {

	/**
	 * Five attributes: a title, a description in triple quotes spanning two lines, one test step
	 * as an inline table, and parallel arrays of extra field names and values.
	 */
	private static final String TEST_CASE = "title = \"Login\"\ndescription = \"\"\"Line one\nline two\"\"\"\n"
			+ "testSteps = [\n  { action = \"Open page\", expected = \"Page\\nshows\" },\n]\n"
			+ "additionalFieldNames = [\"Risk\"]\nadditionalFieldValues = [\"high\"]\n";

	/** Builds the entity tree: attribute, its value, and arrays and tables with their elements. */
	private static ShallowEntity parse(List<IToken> tokens) {
		ShallowEntity root = entity(null, EShallowEntityType.META, "work item", null, tokens, 0, tokens.size());
		// Each pair is the [start, end) token range of one attribute, for example {0, 3} for
		// title, =, "Login". The value entity starts two tokens in, after the name and the equals
		// sign.
		for (int[] attribute : new int[][] { { 0, 3 }, { 3, 6 }, { 6, 20 }, { 20, 25 }, { 25, 30 } }) {
			ShallowEntity value = entity(entity(root, EShallowEntityType.ATTRIBUTE, "attribute",
					tokens.get(attribute[0]).getText(), tokens, attribute[0], attribute[1]), EShallowEntityType.META,
					"value", null, tokens, attribute[0] + 2, attribute[1]);
			// The two extra-field arrays start at tokens 20 and 25. The element at start + 3,
			// after the name, = and [, gets a string child named after its unquoted text, such as
			// Risk.
			if (attribute[0] >= 20) {
				entity(value, EShallowEntityType.STATEMENT, "string", tokens.get(attribute[0] + 3).getText().replace("\"", ""),
						tokens, attribute[0] + 3, attribute[0] + 4);
			}
		}
		// The step table hangs under the value of the third attribute, testSteps. It covers tokens
		// 9 to 17, from { to }.
		ShallowEntity step = entity(root.getChildren().get(2).getChildren().getFirst(), EShallowEntityType.META, "table",
				null, tokens, 9, 18);
		// Tokens 10 and 14 are the keys action and expected. Each key entity spans key, = and
		// value, and the value entity is its last token.
		for (int start : new int[] { 10, 14 }) {
			entity(entity(step, EShallowEntityType.ATTRIBUTE, "key", tokens.get(start).getText(), tokens, start, start + 3),
					EShallowEntityType.ATTRIBUTE, "value", null, tokens, start + 2, start + 3);
		}
		return root;
	}

	@Test
	void locatesAttributesAndTestSteps() {
		List<IToken> tokens = ScannerUtils.getTokens(TEST_CASE, ELanguage.NL_TESTS, "tests/TC-1");
		WorkItemLocationBuilder builder = new WorkItemLocationBuilder(new LocationBuilderBase("tests/TC-1"),
				ECodeViewOption.ETextViewOption.ORIGINAL, parse(tokens), "TC-1");
		// The location of the whole work item is the path joined to its ID with #.
		assertEquals("tests/TC-1#TC-1", builder.forWorkItem().orElseThrow().toString());
		assertEquals("tests/TC-1#TC-1 Description offsets RawAndFieldSpecific[raw=39, fieldSpecific=9]-"
				+ "RawAndFieldSpecific[raw=46, fieldSpecific=16] lines RawAndFieldSpecific[raw=2, fieldSpecific=2]-"
				+ "RawAndFieldSpecific[raw=2, fieldSpecific=2]",
				builder.forAttribute("Description", "Line one\nline two", 9, 16).orElseThrow().toString());
		assertEquals("tests/TC-1#TC-1 risk offsets RawAndFieldSpecific[raw=181, fieldSpecific=0]-RawAndFieldSpecific[raw=184, "
				+ "fieldSpecific=3] lines RawAndFieldSpecific[raw=8, fieldSpecific=1]-RawAndFieldSpecific[raw=8, fieldSpecific=1]",
				builder.forAttribute("risk", "high").orElseThrow().toString());

		ManualTestCase.TestStep step = new ManualTestCase.TestStep("Open page", "Page\nshows");
		ManualTestCase testCase = new ManualTestCase(new TeamscaleIssueId("TC-1"), List.of(step));
		assertEquals("tests/TC-1#TC-1 testSteps offsets RawAndFieldSpecific[raw=106, fieldSpecific=0]-RawAndFieldSpecific[raw=109, "
				+ "fieldSpecific=3] lines RawAndFieldSpecific[raw=5, fieldSpecific=1]-RawAndFieldSpecific[raw=5, fieldSpecific=1] steps 0E-0E",
				builder.forTestStep(testCase, step, 0, 3, false).orElseThrow().toString());
		assertTrue(builder.forTestStep(testCase, step, 5, 8, true).orElseThrow().toString()
				.endsWith("RawAndFieldSpecific[raw=87, fieldSpecific=5]-RawAndFieldSpecific[raw=90, fieldSpecific=8] lines "
						+ "RawAndFieldSpecific[raw=5, fieldSpecific=1]-RawAndFieldSpecific[raw=5, fieldSpecific=1] steps 0A-0A"));
		// A step that is not part of the test case is rejected.
		assertThrows(IllegalArgumentException.class, () -> builder.forTestStep(testCase,
				new ManualTestCase.TestStep("Other", ""), 0, 1, true));
		// forAttribute itself throws for an unknown attribute, rather than returning an empty
		// Optional.
		assertThrows(NoSuchElementException.class, () -> builder.forAttribute("owner", "x"));
	}
}
