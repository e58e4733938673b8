package eu.galriro.check.base.string_interpolation;

/**
 * A finding of a {@link FormatStrategy} on a method call.
 */
public sealed interface MethodCallFinding {

	/** A finding on the whole call. */
	record WholeCallFinding(String message) implements MethodCallFinding {
	}

	/**
	 * A finding on one entry of the call's parameter list (index 0 is the format string).
	 */
	record ParameterListIndexFinding(String message, int parameterListIndex) implements MethodCallFinding {
	}
}
