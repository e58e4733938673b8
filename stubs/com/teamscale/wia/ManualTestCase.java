/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package com.teamscale.wia;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/** A manual test case: a work item with test steps. */
public class ManualTestCase extends TeamscaleIssue {

	private static final long serialVersionUID = 1L;

	private final List<TestStep> testSteps;

	/** Constructor. */
	public ManualTestCase(TeamscaleIssueId id, List<TestStep> testSteps) {
		super(id);
		this.testSteps = List.copyOf(testSteps);
	}

	/** Returns the test steps. */
	public List<TestStep> getTestSteps() {
		return testSteps;
	}

	/** One step of a manual test case, compared by value. */
	public static class TestStep implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String action;

		private final String expected;

		/** Constructor. */
		public TestStep(String action, String expected) {
			this.action = action;
			this.expected = expected;
		}

		/** Returns the action text. */
		public String getAction() {
			return action;
		}

		/** Returns the expected result text. */
		public String getExpected() {
			return expected;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof TestStep step && Objects.equals(action, step.action)
					&& Objects.equals(expected, step.expected);
		}

		@Override
		public int hashCode() {
			return Objects.hash(action, expected);
		}
	}
}
