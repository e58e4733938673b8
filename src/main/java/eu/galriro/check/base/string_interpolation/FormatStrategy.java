package eu.galriro.check.base.string_interpolation;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/** Strategy for analyzing usages of format strings. */
@FunctionalInterface
public interface FormatStrategy {

	/** The supported types of the last parameter of the format call. */
	enum LastParameterType {
		/** It is a subtype of Throwable */
		EXCEPTION,
		/** It is not a subtype of Throwable */
		BASIC_TYPE,
		/** It can either be a subtype of Throwable or not */
		UNKNOWN,
		/** The method call does not have any parameter */
		NO_LAST_PARAMETER
	}

	/** Analyzes a call to a method with the given format string and parameters. */
	@NonNull
	List<MethodCallFinding> handleCall(String formatString, List<List<IToken>> paramList,
			LastParameterType typeOfLastParameter) throws CheckException;

	/** Creates finding(s) for not-enough-args errors. */
	static List<MethodCallFinding.WholeCallFinding> reportNotEnoughArgs(List<List<IToken>> paramList,
			int maxSpecifierIndex) {

		// Index 0 of the parameter list holds the format string itself, so only the remaining
		// entries count as arguments; an empty list gives -1.
		int numberOfVarargs = paramList.size() - 1;

		// maxSpecifierIndex is 1-based here: a format needing two arguments passes 2, which fails
		// when only one argument follows the format string.
		if (maxSpecifierIndex > numberOfVarargs) {
			return Collections.singletonList(new MethodCallFinding.WholeCallFinding(
					String.format("Not enough arguments: Found only %d/%d expected arguments to format string",
							numberOfVarargs, maxSpecifierIndex)));
		}
		return Collections.emptyList();
	}

	/** Creates findings for unused varargs params. */
	static List<MethodCallFinding.ParameterListIndexFinding> reportUnusedParameters(List<List<IToken>> paramList,
			Set<Integer> usedIndices, int checkFromHereOnward) {
		List<MethodCallFinding.ParameterListIndexFinding> unusedParamFindings = new ArrayList<>();
		// Indices are positions in paramList, so index 0 is the format string; callers pass a
		// start of at least 1 so it is never reported.
		for (int i = checkFromHereOnward; i < paramList.size(); i++) {
			if (!usedIndices.contains(i)) {
				unusedParamFindings.add(new MethodCallFinding.ParameterListIndexFinding(
						String.format("Parameter `%s` not used in format string",
								TokenStreamTextUtils.concatTokenTexts(paramList.get(i))),
						i));
			}
		}
		return unusedParamFindings;
	}
}
