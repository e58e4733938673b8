/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package org.conqat.lib.commons.string;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Converts character offsets of a text into 1-based line numbers. */
public class LineOffsetConverter {

	/** The offsets at which each line starts; a line break belongs to the line it ends. */
	private final List<Integer> lineStarts = new ArrayList<>();

	/** Constructor. */
	public LineOffsetConverter(String text) {
		lineStarts.add(0);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				lineStarts.add(i + 1);
			}
		}
	}

	/**
	 * Returns the 1-based line of the offset. Offsets below 0 give line 1, offsets past the text the line of its end.
	 */
	public int getLine(int offset) {
		if (offset < 0) {
			return 1;
		}
		int index = Collections.binarySearch(lineStarts, offset);
		if (index >= 0) {
			return index + 1;
		}
		return -index - 1;
	}
}
