package eu.galriro.check.base.string_interpolation;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utils for Java's MessageFormat. */
public final class MessageFormatUtils {

	/**
	 * Name for states used to describe a character in the format string. If escaping
	 * starts like 'x then the x is escaped.
	 */
	private enum MessageFormatState {
		/**
		 * Inside quotes; characters here are dropped from the output.
		 */
		ESCAPED,
		UNESCAPED,
		ESCAPED_QUOTE,
		UNESCAPED_QUOTE
	}

	/**
	 * Removes all escaped characters from a format string by removing everything
	 * between two quotes in the format string.
	 */
	public static String removeEscapedFromMessageFormatString(String messageFormatString) {
		// The result is never longer than the input, so its length is a sufficient capacity.
		StringBuilder builder = new StringBuilder(messageFormatString.length());
		MessageFormatState state = MessageFormatState.UNESCAPED;

		for (int i = 0; i < messageFormatString.length(); i++) {
			char c = messageFormatString.charAt(i);

			state = getStateAfter(state, c);

			// Only characters read outside quotes are kept; quotes themselves always land in a
			// quote state and are dropped.
			if (state == MessageFormatState.UNESCAPED) {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	private static MessageFormatState getStateAfter(MessageFormatState state, char c) {
		// Two consecutive quotes return to the state before them, which represents the
		// literal-quote escape '' without opening or closing a quoted section.
		if (c == '\'') {
			// character is quote ("'") -> go to states related to string
			switch (state) {
			case ESCAPED:
				state = MessageFormatState.ESCAPED_QUOTE;
				break;
			case UNESCAPED:
				state = MessageFormatState.UNESCAPED_QUOTE;
				break;
			case ESCAPED_QUOTE:
				state = MessageFormatState.ESCAPED;
				break;
			case UNESCAPED_QUOTE:
				state = MessageFormatState.UNESCAPED;
				break;
			default:
				CCSMAssert.fail("invalid state");
			}
		} else {
			// other character than quote ("'")
			// -> go to another state than when string started
			switch (state) {
			// A character after an opening quote starts a quoted section, while one after a
			// doubled quote stays in the section it was in.
			case ESCAPED:
			case UNESCAPED_QUOTE:
				state = MessageFormatState.ESCAPED;
				break;
			// After a closing quote, or an escaped quote inside a quoted section, the character
			// becomes unescaped; "'a'b" keeps only b.
			case UNESCAPED:
			case ESCAPED_QUOTE:
				state = MessageFormatState.UNESCAPED;
				break;
			default:
				CCSMAssert.fail("invalid state");
			}
		}
		return state;
	}

	private MessageFormatUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
