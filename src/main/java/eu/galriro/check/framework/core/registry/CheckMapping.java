package eu.galriro.check.framework.core.registry;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.EnumSet;
import java.util.Set;

import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Provides a (re)mapping of custom checks to the readable names, groups, categories
 * within a product and the default enablement
 */
public class CheckMapping {

	/** Line that must appear as header in the tsv file with comments but without targets. */
	public static final String TSV_FILE_HEADER_WITH_COMMENTS = "ID in Tool\tReadable Name\t"
			 + "Category\tGroup\tDefault Enablement\tComments\tUpstream URL";

	/** Line that must appear as header in the extended tsv file with comments and targets. */
	public static final String TSV_FILE_HEADER_EXPANDED =
			TSV_FILE_HEADER_WITH_COMMENTS + "\tTarget";

	/** Line that must appear as header in the tsv file (without comments). */
	public static final String TSV_FILE_HEADER = "ID in Tool\tReadable Name\t"
			 + "Category\tGroup\tDefault Enablement";

	/** Internal check id */
	public final String checkId;

	/** The readable name of the check. */
	private final String readableCheckName;

	/** The category of the check. */
	public final String category;

	/**
	 * The group of the check. The main constructor requires it to be non-empty.
	 */
	public final String group;
	/**
	 * The default enablement of this check. If null, the check is skipped when loading.
	 */
	public final @Nullable EFindingEnablement defaultEnablement;
	/**
	 * Optional free-text comments; may be null.
	 */
	public final @Nullable String comments;
	/**
	 * Optional upstream URL; may be null.
	 */
	public final @Nullable String upstreamURL;
	/**
	 * Whether the check is automatically allowed.
	 */
	public final boolean autoAllowed;

	/**
	 * The targets of this check.
	 */
	public final Set<ECheckTarget> checkTargets;

	/** Constant for ignored checks in check-mappings.tsv */
	public static final String IGNORED_ENABLEMENT = "IGNORED";

	/**
	 * Creates a new check (re)mapping.
	 */
	public CheckMapping(String checkId, String readableCheckName, String category, String group, @Nullable EFindingEnablement defaultEnablement) {
		// Defaults to empty comments and URL, no auto-allowance, and every check target.
		this(checkId, readableCheckName, category, group, defaultEnablement, "", "", false, EnumSet.allOf(ECheckTarget.class));
	}

	/**
	 * Creates a new check (re)mapping for all check targets.
	 */
	public CheckMapping(String checkId, String readableCheckName, String category, String group, @Nullable EFindingEnablement defaultEnablement, @Nullable String comments, @Nullable String upstreamURL, boolean autoAllowed) {
		this(checkId, readableCheckName, category, group, defaultEnablement, comments, upstreamURL, autoAllowed, EnumSet.allOf(ECheckTarget.class));
	}

	/**
	 * Creates a new CheckMapping
	 *
	 * @param category    the category of the check
	 * @param group       the group of the check
	 * @param comments    Additional comments
	 * @param autoAllowed whether the check is automatically allowed
	 */
	public CheckMapping(String checkId, String readableCheckName, String category, String group, @Nullable EFindingEnablement defaultEnablement, @Nullable String comments, @Nullable String upstreamURL, boolean autoAllowed, Set<ECheckTarget> checkTargets) {
		// Identity and classification strings must be non-empty. The enablement, comments and URL
		// are not checked.
		Preconditions.checkArgument(!StringUtils.isEmpty(checkId));
		Preconditions.checkArgument(!StringUtils.isEmpty(readableCheckName));
		Preconditions.checkArgument(!StringUtils.isEmpty(category));
		Preconditions.checkArgument(!StringUtils.isEmpty(group));

		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = defaultEnablement;
		this.comments = comments;
		this.upstreamURL = upstreamURL;
		this.autoAllowed = autoAllowed;
		// The targets set is stored without copying, so later changes to the caller's set are
		// visible here.
		this.checkTargets = checkTargets;
	}

	/** Constructs a new mapping of the old mapping with a new name, group, category and enablement. */
	public CheckMapping(CheckMapping other, String readableCheckName, String category, String group, @Nullable EFindingEnablement defaultEnablement) {
		// This constructor runs none of the emptiness checks of the main constructor. The new
		// name, category and group are taken as given.
		this.checkId = other.checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = defaultEnablement;
		this.comments = other.comments;
		this.upstreamURL = other.upstreamURL;
		// A remapped check is never auto-allowed, whatever the original mapping said.
		this.autoAllowed = false;
		this.checkTargets = other.checkTargets;
	}

	/** Returns the readable name (e.g., English name) of this check. */
	public String getReadableCheckName() {
		return readableCheckName;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CheckMapping{" + "checkId='" + checkId + '\'' + ", readableCheckName='" + readableCheckName + '\'' + ", category='" + category + '\'' + ", group='" + group + '\'' + ", defaultEnablement=" + defaultEnablement + ", comments='" + comments + '\'' + ", checkTargets=" + checkTargets + ", upstreamURL='" + upstreamURL + '\'' + ", autoAllowed=" + autoAllowed + '}';
	}
}
