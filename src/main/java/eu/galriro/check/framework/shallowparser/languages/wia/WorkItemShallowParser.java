package eu.galriro.check.framework.shallowparser.languages.wia;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Constants of the work item shallow parser that checks use (this library has no such parser). A work item attribute
 * entity has one value child, which holds META "array" children for list values.
 */
public final class WorkItemShallowParser {

	/** The entity type of work item attributes. */
	public static final EShallowEntityType ATTRIBUTE_TYPE = EShallowEntityType.ATTRIBUTE;

	/**
	 * Holds only constants; the constructor throws so that no object of this class is ever
	 * created.
	 */
	private WorkItemShallowParser() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
