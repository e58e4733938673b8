/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package com.teamscale.wia;

/** The types of work items. */
public enum EWorkItemType {

	/** An issue. */
	ISSUE,

	/** A manual test case. */
	MANUAL_TEST_CASE
}
