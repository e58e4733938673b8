package eu.galriro.check.base.string_interpolation;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.message.ParameterizedMessage;
import org.jspecify.annotations.NonNull;

/**
 * Strategies specifically for Java.
 * Specific strategies allow us to give more exact feedback, like output for the
 * differences between the "{}" logging format in logback and the different
 * versions in log4j2.
 */
public class JavaFormatStrategies {
	/*
	 * Matches java.util.Formatter format specifiers, including date/time
	 * conversions.
	 */
	private static final Pattern PRINTF_PATTERN = Pattern.compile(
			"%(?<index>\\d+\\$)?(?<sign>[-#+ 0,(<]*)?(?<width>\\d+)?" +
					"(?<precision>\\.\\d+)?([tT])?(?<letter>[a-zA-Z%])");

	/**
	 * Matches MessageFormat placeholders such as {0}, {1,number} or {2,date,short}; the captured
	 * index is 0-based.
	 */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile(
			"\\{(?<index>\\d+)(?<type>,\\w+)?(?<style>,[^}]*)?}");

	/** Strategy for java.text.MessageFormat formatting. */
	public static class MessageFormatStrategy implements FormatStrategy {

		private final boolean analyzingLogger;

		/** Constructs MessageFormatStrategy */
		public MessageFormatStrategy(boolean analyzingLogger) {
			this.analyzingLogger = analyzingLogger;
		}

		@Override
		@NonNull
		public List<MethodCallFinding> handleCall(String formatString, List<List<IToken>> paramList,
				LastParameterType typeOfLastParameter) {
			// Quoted text is dropped first so that escaped braces like '{0}' are not counted as
			// placeholders.
			formatString = MessageFormatUtils.removeEscapedFromMessageFormatString(formatString);

			Matcher m = MESSAGE_PATTERN.matcher(formatString);

			int maxIndex = -1;
			Set<Integer> usedIndices = new HashSet<>();
			while (m.find()) {
				// Group 1 is the named index group, always present on a match.
				int usedIndex = Integer.parseInt(m.group(1));
				// Shifted by one because MessageFormat indices are 0-based while paramList index 0
				// is the format string: {0} refers to paramList entry 1.
				usedIndices.add(usedIndex + 1);
				maxIndex = Math.max(maxIndex, usedIndex);
			}

			// maxIndex + 1 turns the highest 0-based placeholder into a required argument count;
			// with no placeholders this is 0 and nothing is reported.
			List<MethodCallFinding> findings = new ArrayList<>(
					FormatStrategy.reportNotEnoughArgs(paramList, maxIndex + 1));

			// Must run before the unused check so a trailing logger Throwable is not reported.
			setImplicitThrowableParamAsUsed(analyzingLogger, paramList, usedIndices, typeOfLastParameter);

			findings.addAll(
					FormatStrategy.reportUnusedParameters(paramList, usedIndices, 1));

			return findings;
		}
	}

	/** Strategy for java.util.Formatter formatting. */
	public static class PrintfFormatStrategy implements FormatStrategy {

		private final boolean analyzingLogger;

		/** Constructs PrintfFormatStrategy */
		public PrintfFormatStrategy(boolean analyzingLogger) {
			this.analyzingLogger = analyzingLogger;
		}

		@Override
		@NonNull
		public List<MethodCallFinding> handleCall(String formatString, List<List<IToken>> paramList,
				LastParameterType typeOfLastParameter) {
			List<MethodCallFinding> findings = new ArrayList<>();
			Matcher m = PRINTF_PATTERN.matcher(formatString);

			// Counts specifiers that consume the next argument in sequence; together with explicit
			// indices this decides how many arguments are required.
			int maxIndexUsedImplicitly = 0;
			int maxIndex = 0;
			boolean anySpecifiers = false;
			Set<Integer> usedIndices = new HashSet<>();

			while (m.find()) {

				// An explicit index like %2$s is 1-based, which matches paramList directly since
				// entry 0 is the format string.
				if (m.group("index") != null) {
					// cut off the trailing dollar sign of the explicit index
					String indexDollar = m.group("index");
					int usedIndex = Integer.parseInt(indexDollar.substring(0,
							indexDollar.length() - 1));
					usedIndices.add(usedIndex);
					maxIndex = Math.max(maxIndex, usedIndex);
					anySpecifiers = true;
					continue;
				}

				// A relative specifier %<s reuses the previous argument, so it is only valid after
				// some argument-consuming specifier.
				if (m.group("sign") != null && m.group("sign").contains("<") && !anySpecifiers) {
					findings.add(new MethodCallFinding.ParameterListIndexFinding(
							"Backreference with <, but there is no first specifier", 0));
				}

				// Relative specifiers, %n and %% take no argument and so do not advance the
				// implicit counter.
				if ((m.group("sign") != null && m.group("sign").contains("<"))
						|| m.group("letter").equals("n") || m.group("letter").equals("%")) {
					continue;
				}

				maxIndexUsedImplicitly++;
				anySpecifiers = true;
			}
			// Example: "%s %s %5$d" gives 2 implicit and max index 5, so five arguments are
			// required.
			int maxSpecifierIndex = Math.max(maxIndexUsedImplicitly, maxIndex);

			findings.addAll(FormatStrategy.reportNotEnoughArgs(paramList, maxSpecifierIndex));

			setImplicitThrowableParamAsUsed(analyzingLogger, paramList, usedIndices, typeOfLastParameter);

			// Implicitly consumed arguments 1..maxIndexUsedImplicitly are never added to
			// usedIndices, so checking starts just after them.
			findings.addAll(FormatStrategy.reportUnusedParameters(paramList, usedIndices,
					maxIndexUsedImplicitly + 1));

			return findings;
		}

	}

	/** Strategy for {} formatting. */
	public static class ParameterizedFormatStrategy implements FormatStrategy {

		private final boolean analyzingLogger;

		/** Constructs ParameterizedFormatStrategy */
		public ParameterizedFormatStrategy(boolean analyzingLogger) {
			this.analyzingLogger = analyzingLogger;
		}

		@Override
		@NonNull
		public List<MethodCallFinding> handleCall(String formatString, List<List<IToken>> paramList,
				LastParameterType typeOfLastParameter) {
			// Counts {} placeholders using log4j's own rules, which handle escaped braces.
			int usageCount = ParameterizedMessage.countArgumentPlaceholders(formatString);
			// Placeholders consume arguments in order, so with 3 placeholders paramList entries 1,
			// 2 and 3 are used.
			Set<Integer> usedIndices = IntStream.range(1, usageCount + 1).boxed()
					.collect(Collectors.toSet());

			List<MethodCallFinding> findings = new ArrayList<>(
					FormatStrategy.reportNotEnoughArgs(paramList, usageCount));

			setImplicitThrowableParamAsUsed(analyzingLogger, paramList, usedIndices, typeOfLastParameter);

			findings.addAll(FormatStrategy.reportUnusedParameters(paramList, usedIndices, usageCount + 1));
			return findings;
		}
	}

	/**
	 * If we're analyzing a logger, and the throwable parameter is of unknown or exception
	 * type, mark it as used to not report unused parameter. This is because both log4j and
	 * slf4j allow a {@code Throwable} as last parameter which is an exception to that
	 * @param analyzingLogger true when analyzing a logger call.
	 * @param paramList the parameter list
	 * @param usedIndices the set to add the index to
	 * @param typeOfLastParameter the type of the last parameter
	 */
	private static void setImplicitThrowableParamAsUsed(boolean analyzingLogger, List<List<IToken>> paramList,
			Set<Integer> usedIndices, FormatStrategy.LastParameterType typeOfLastParameter) {
		if (analyzingLogger
				&& (typeOfLastParameter == FormatStrategy.LastParameterType.UNKNOWN
						|| typeOfLastParameter == FormatStrategy.LastParameterType.EXCEPTION)
				&& !paramList.isEmpty()) {
			// The last entry is the last argument; with only the format string this marks index 0,
			// which is never checked anyway.
			usedIndices.add(paramList.size() - 1);
		}
	}

	/**
	 * Logger strategy for log4j. The message can contain {}, %s and %1$s.
	 * log4j is able to recognize the difference between exception and basic type
	 * at runtime without context details.
	 */
	public static final FormatStrategy LOG4J = (formatString, paramList, typeOfLastParameter) -> {
		// {0}-style placeholders take precedence over printf and {} placeholders
		if (MESSAGE_PATTERN.matcher(formatString).find()) {
			// MessageFormat is checked first, so a string with both {0} and %s is analyzed only as
			// MessageFormat.
			return new MessageFormatStrategy(true).handleCall(formatString, paramList, typeOfLastParameter);
		}
		if (PRINTF_PATTERN.matcher(formatString).find()) {
			return new PrintfFormatStrategy(true).handleCall(formatString, paramList, typeOfLastParameter);
		}
		return new ParameterizedFormatStrategy(true).handleCall(formatString, paramList, typeOfLastParameter);
	};

	/** Checks if the string looks like a format string, i.e. if it contains "{}" or "{0}" or "%s" */
	public static boolean looksLikeAFormatString(String text) {
		// True when any of the three placeholder syntaxes occurs, even if the matching strategy
		// would not be chosen for a logger.
		return MESSAGE_PATTERN.matcher(text).find() || PRINTF_PATTERN.matcher(text).find()
				|| ParameterizedMessage.countArgumentPlaceholders(text) > 0;
	}
}
