package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds entity trees for tests from scanner tokens, one entity per line that ends in a comment
 * {@code //TYPE|subtype|name} (name defaults to the first token's text). An entity spans its line,
 * the deeper indented lines below it and the following lines of its own indentation that have no
 * such comment; deeper indented entities are its children. Comments are dropped from the tokens.
 */
public final class LineEntityTrees {

	private LineEntityTrees() {
	}

	/** Returns a MODULE entity "root" over all tokens, holding the top-level entities. */
	public static ShallowEntity build(ELanguage language, String... lines) {
		// Lines are joined with '\n', so the line index equals the 0-based token line number that
		// firstTokenAtOrAfterLine compares against.
		List<IToken> tokens = new ArrayList<>(ScannerUtils.getTokens(String.join("\n", lines), language, "Test"));
		// Comments are removed after scanning, so every token index refers to this filtered list.
		tokens.removeIf(token -> token.getType().getTokenClass() == ETokenClass.COMMENT);
		ShallowEntity root = new ShallowEntity(EShallowEntityType.MODULE, "root", null, tokens, 0);
		// End indices are exclusive, so the root ends at the list size.
		root.setEndTokenIndex(tokens.size());
		addChildren(root, lines, tokens, 0, lines.length, -1);
		return root;
	}

	/** Adds the entities of the lines [from, to) with an indentation above the given one. */
	private static void addChildren(ShallowEntity parent, String[] lines, List<IToken> tokens, int from, int to,
			int parentIndent) {
		for (int line = from; line < to; line++) {
			int indent = indent(lines[line]);
			int specStart = lines[line].indexOf("//");
			// Lines without a spec, or not deeper than the parent, belong to an enclosing entity.
			if (specStart < 0 || indent <= parentIndent) {
				continue;
			}
			int end = line + 1;
			// A blank line always ends the entity. A line of the same indentation that holds a
			// spec starts a sibling.
			while (end < to && !lines[end].isBlank() && (indent(lines[end]) > indent
					|| indent(lines[end]) == indent && !lines[end].contains("//"))) {
				end++;
			}
			int startIndex = firstTokenAtOrAfterLine(tokens, line);
			String[] spec = lines[line].substring(specStart + 2).trim().split("\\|");
			// Without a name, the first token's text is used: "log.info(...)" is named "log".
			String name = spec.length > 2 ? spec[2] : tokens.get(startIndex).getText();
			// An unknown type name makes valueOf throw.
			ShallowEntity entity = new ShallowEntity(EShallowEntityType.valueOf(spec[0]), spec[1], name, tokens,
					startIndex);
			// The end is the first token of line 'end', which is exclusive.
			entity.setEndTokenIndex(firstTokenAtOrAfterLine(tokens, end));
			parent.addChild(entity);
			addChildren(entity, lines, tokens, line + 1, end, indent);
			// Skips the lines just covered, since the loop adds one.
			line = end - 1;
		}
	}

	/**
	 * If no token lies at or after the line, the list size is returned, so trailing entities end
	 * at the list end.
	 */
	private static int firstTokenAtOrAfterLine(List<IToken> tokens, int line) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getLineNumber() >= line) {
				return i;
			}
		}
		return tokens.size();
	}

	/**
	 * Each leading whitespace character counts as 1, so a tab and a space nest alike.
	 */
	private static int indent(String line) {
		int indent = 0;
		while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) {
			indent++;
		}
		return indent;
	}
}
