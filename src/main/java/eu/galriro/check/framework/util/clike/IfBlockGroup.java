package eu.galriro.check.framework.util.clike;

/**
 * The blocks of an if chain: the if, its else-ifs and its else.
 */
public class IfBlockGroup extends ConditionalBlockGroupBase {
	// no additional members
}
