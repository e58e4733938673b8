/*
 * Decides whether a value parsed from source matches a configured value.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import java.util.Optional;

import org.jspecify.annotations.NonNull;

public interface IEvaluableConditionValue {

    Optional<Boolean> evaluate(@NonNull Object configValue);
}
