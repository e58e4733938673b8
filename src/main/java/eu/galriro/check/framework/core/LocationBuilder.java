package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * Creates finding locations within one element. Offsets are 0-based character offsets (the end
 * inclusive) and lines are 1-based.
 */
public class LocationBuilder {

	/** The uniform path of the element. */
	protected String uniformPath;

	/**
	 * Constructor. The locations refer to the original text, which token offsets refer to; the
	 * text view is not kept.
	 */
	public LocationBuilder(LocationBuilderBase locationBuilderWithoutDefaultView,
			ECodeViewOption.ETextViewOption defaultTextView) {
		this.uniformPath = locationBuilderWithoutDefaultView.getUniformPath();
	}

	/** Returns the location of the given token; a token spanning lines ends on its last line. */
	public TextRegionLocation forToken(IToken token) {
		// Token line numbers are 0-based; locations use 1-based lines.
		int startLine = token.getLineNumber() + 1;
		int newlines = (int) token.getText().chars().filter(c -> c == '\n').count();
		return new TextRegionLocation(uniformPath, token.getOffset(), token.getEndOffset(), startLine,
				startLine + newlines);
	}

	/** Returns the location of the given entity, from its first to its last token. */
	public TextRegionLocation forEntity(ShallowEntity entity) {
		// The entity must include at least one token, as getLast fails on an empty list.
		return new TextRegionLocation(uniformPath, entity.getStartOffset(),
				entity.includedTokens().getLast().getEndOffset(), entity.getStartLine(), entity.getEndLine());
	}
}
