package eu.galriro.check.framework.util.clike;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Builds entity trees for tests from code with marks: {@code «TYPE/subtype/name|...»} is an entity
 * spanning the tokens inside (name optional), {@code ‹...›} marks tokens as macro-expanded. The
 * code without the marks is scanned with the real scanner; comments are dropped.
 */
public final class MarkedEntityTrees {

	private MarkedEntityTrees() {
	}

	/** Returns the top-level entities of the marked code. */
	public static List<ShallowEntity> parse(String markedCode, ELanguage language) {
		StringBuilder code = new StringBuilder();
		List<int[]> marks = new ArrayList<>();
		List<String> headers = new ArrayList<>();
		for (int i = 0; i < markedCode.length(); i++) {
			char c = markedCode.charAt(i);
			if (c == '«') {
				int bar = markedCode.indexOf('|', i);
				headers.add(markedCode.substring(i + 1, bar));
				// Each mark records its offset in the unmarked code and its character; headers are
				// kept in a separate list in the same order.
				marks.add(new int[] { code.length(), c });
				// Skips the header and the '|'. Every '«' needs a '|' after it, otherwise
				// substring fails on index -1.
				i = bar;
			} else if (c == '»' || c == '‹' || c == '›') {
				marks.add(new int[] { code.length(), c });
			} else {
				code.append(c);
			}
		}
		List<IToken> tokens = new ArrayList<>(ScannerUtils.getTokens(code.toString(), language, "test"));
		// Entities span code tokens only, so comments must not end up inside their ranges.
		tokens.removeIf(token -> token.getType().name().contains("COMMENT"));

		List<ShallowEntity> roots = new ArrayList<>();
		Deque<ShallowEntity> open = new ArrayDeque<>();
		int header = 0;
		int macroStart = -1;
		for (int[] mark : marks) {
			// A mark maps to the first token at or after its offset, so a closing mark yields an
			// exclusive end index.
			int index = indexAtOrAfter(tokens, mark[0]);
			switch (mark[1]) {
			case '«' -> {
				// A limit of -1 keeps empty parts; type and subtype are required and the name is
				// optional.
				String[] parts = headers.get(header++).split("/", -1);
				ShallowEntity entity = new ShallowEntity(EShallowEntityType.valueOf(parts[0]), parts[1],
						parts.length > 2 ? parts[2] : null, tokens, index);
				if (open.isEmpty()) {
					roots.add(entity);
				} else {
					open.peek().addChild(entity);
				}
				open.push(entity);
			}
			// Closes the innermost open entity; an unmatched '»' fails on the empty deque.
			case '»' -> open.pop().setEndTokenIndex(index);
			case '‹' -> macroStart = index;
			// Handles '›': retags tokens from the last '‹' up to here with the macro origin.
			// Nested ‹ › marks are not supported, because macroStart is overwritten.
			default -> {
				for (int i = macroStart; i < index; i++) {
					IToken token = tokens.get(i);
					tokens.set(i, token.newToken(token.getType(), token.getOffset(), token.getLineNumber(),
							token.getText(), "##macro##"));
				}
			}
			}
		}
		return roots;
	}

	/** Returns the index of the first token at or after the offset. */
	private static int indexAtOrAfter(List<IToken> tokens, int offset) {
		int index = 0;
		// If the offset lies past the last token, the result is tokens.size().
		while (index < tokens.size() && tokens.get(index).getOffset() < offset) {
			index++;
		}
		return index;
	}
}
