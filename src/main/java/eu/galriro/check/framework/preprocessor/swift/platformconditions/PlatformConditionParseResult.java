/*
 * Pairs a parsed condition with its evaluable value; both must be non-null. toString shows only
 * the condition's name and the value's text, e.g. condition=os, value=iOS.
 */
package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import com.google.common.base.Preconditions;

import org.jspecify.annotations.NonNull;

/**
 * Contains the result parsing a {@link PlatformConditionBase},
 * specifically the type and the value.
 */
public record PlatformConditionParseResult(@NonNull PlatformConditionBase condition, @NonNull IEvaluableConditionValue value) {

    public PlatformConditionParseResult {
        Preconditions.checkNotNull(condition);
        Preconditions.checkNotNull(value);
    }

    @Override
    public String toString() {
        return "PlatformConditionValue{" +
                "condition=" + condition.name +
                ", value=" + value +
                '}';
    }
}
