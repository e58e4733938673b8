package eu.galriro.check.framework.util.cpp;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities to be used by C / C++ checks.
 */
public final class CppCheckUtils {

	/**
	 * This is a map of namespaces to template specializations that are allowed to be defined from users in these.
	 * This is public so that other parsers don't need to repeat them.
	 */
	public static final Map<String, Set<String>> ALLOWED_SPECIALIZATIONS_BY_NAMESPACE = new HashMap<>();

	static {
		// Only the std namespace has entries, so get() returns null for any other namespace.
		ALLOWED_SPECIALIZATIONS_BY_NAMESPACE.put("std", CollectionUtils.asHashSet("hash", "complex", "numeric_limits",
				"common_type", "basic_common_reference", "atomic", "shared_ptr", "weak_ptr", "istreambuf_iterator"));
	}

	/** Set of supported header extensions. */
	public static final Set<String> HEADER_EXTENSIONS = CollectionUtils.asHashSet("h", "hh", "hpp", "hxx", "H");

	/**
	 * Checks if the provided uniformPath points to a valid C/C++ header file.
	 */
	public static boolean isHeaderFile(String uniformPath) {
		String extension = FileSystemUtils.getFileExtension(new File(uniformPath));
		// The extension is compared lowercased, so "HPP" matches "hpp". A path without an
		// extension yields false.
		return extension != null && HEADER_EXTENSIONS.contains(extension.toLowerCase());
	}

	/** Extracts the declaration signature as location from method declarations. */
	public static TextRegionLocation extractSignatureLocationFrom(String uniformPath,
			ShallowEntity methodDeclaration) {
		List<IToken> declarationTokens = methodDeclaration.ownStartTokens();
		// Requires at least one own start token. The end offset is the start offset of the last
		// start token, not its end.
		int endOffset = declarationTokens.get(declarationTokens.size() - 1).getOffset();
		int endLine = declarationTokens.get(declarationTokens.size() - 1).getLineNumber() + 1;

		return new TextRegionLocation(uniformPath, methodDeclaration.getStartOffset(), endOffset,
				methodDeclaration.getStartLine(), endLine);
	}

	private CppCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
