package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The case and default blocks of a switch.
 */
public class SwitchBlockGroup extends ConditionalBlockGroupBase {

	/** The switch entity. */
	private ShallowEntity surroundingEntity;

	/** @see #surroundingEntity */
	public ShallowEntity getSurroundingEntity() {
		// Null until setSurroundingEntity is called; no constructor sets it.
		return surroundingEntity;
	}

	/** @see #surroundingEntity */
	public void setSurroundingEntity(ShallowEntity surroundingEntity) {
		this.surroundingEntity = surroundingEntity;
	}
}
