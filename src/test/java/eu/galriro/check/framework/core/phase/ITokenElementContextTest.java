/*
 * Checks two default behaviours of a check context through TestCheckContext. Work items are looked
 * up by uniform path, either the context's own file path or a path computed from an id and a
 * work-item type, and can be filtered by class. Local preprocessing hands back a language's tokens
 * unchanged when the language has no local preprocessor, and macro-expanded when it has one, as C
 * does.
 */
package eu.galriro.check.framework.core.phase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamscale.wia.EWorkItemType;
import com.teamscale.wia.ManualTestCase;
import com.teamscale.wia.TeamscaleIssue;
import com.teamscale.wia.TeamscaleIssueId;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.TestCheckContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.junit.jupiter.api.Test;

/** Tests the default methods of the context: work-item lookup and local preprocessing. */
class ITokenElementContextTest {

	@Test
	void looksUpWorkItemsByPathTypeAndId() throws CheckException {
		TestCheckContext context = new TestCheckContext(ELanguage.NL_TESTS, List.of());
		TeamscaleIssue issue = new TeamscaleIssue(new TeamscaleIssueId("1"));
		// The issue is keyed by the converted uniform path of the context's own file, which is
		// what the argument-less getWorkItem() finds.
		context.workItems.put(UniformPathCompatibilityUtil.convert(context.getUniformPath()), issue);
		TeamscaleIssueId testCaseId = new TeamscaleIssueId("TC-2");
		ManualTestCase testCase = new ManualTestCase(testCaseId, List.of());
		// The test case is keyed by the path its id computes for MANUAL_TEST_CASE, so
		// getWorkItemForId can reach it from the id alone.
		context.workItems.put(testCaseId.computeUniformPath(EWorkItemType.MANUAL_TEST_CASE), testCase);

		assertSame(issue, context.getWorkItem().orElseThrow());
		// The entry at the file's path is a TeamscaleIssue, so asking for a ManualTestCase there
		// gives an empty Optional rather than an exception.
		assertEquals(Optional.empty(), context.getWorkItem(ManualTestCase.class));
		assertSame(testCase, context.getWorkItemForId(testCaseId, ManualTestCase.class).orElseThrow());
		assertTrue(context.getWorkItemForId(new TeamscaleIssueId("3")).isEmpty());
	}

	@Test
	void preprocessesOnlyLanguagesWithLocalPreprocessor() {
		List<IToken> kotlin = ScannerUtils.getTokens("val x = N", ELanguage.KOTLIN, "a.kt");
		// assertSame demands the very same list instance back for Kotlin, not an equal copy.
		assertSame(kotlin, new TestCheckContext(ELanguage.KOTLIN, List.of()).calculateLocalPreprocessedTokens(kotlin));
		List<IToken> c = new ArrayList<>(ScannerUtils.getTokens("#define N 1\nint x = N;", ELanguage.C, "a.c"));
		// With no separator "int x = N;" concatenates to "intx=1;"; only the ending is checked
		// because the definition token stays at the front.
		assertTrue(new TestCheckContext(ELanguage.C, List.of()).calculateLocalPreprocessedTokens(c).stream()
				.map(IToken::getText).reduce("", String::concat).endsWith("intx=1;"));
	}
}
