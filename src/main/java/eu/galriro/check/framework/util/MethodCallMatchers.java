/*
 * Runs several JavaMethodCallMatcher instances as one IMethodCallMatcher. Each matcher searches
 * the same root with the same type information, and their results are concatenated.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MethodCallMatchers implements IMethodCallMatcher {

    private final List<JavaMethodCallMatcher> matchers = new ArrayList<>();

    private MethodCallMatchers() {
    }

    /**
     * Copies the given matchers in argument order; with no arguments, find returns an empty list.
     */
    public static MethodCallMatchers combine(JavaMethodCallMatcher... matchers) {
        MethodCallMatchers collector = new MethodCallMatchers();
        collector.matchers.addAll(Arrays.asList(matchers));
        return collector;
    }

    @Override
    public List<JavaMethodCallMatcher.MethodCall> find(ICheckContext checkContext,
        JavaImportSensitiveTypeResolver typeResolver) throws CheckException {
        // Uses the filtered code view for both the root entity and the type resolution, so the two
        // stay consistent.
        return find(checkContext.getRootEntity(ECodeViewOption.FILTERED),
            checkContext.getTypeResolution(ECodeViewOption.FILTERED), typeResolver);
    }

    @Override
    public List<JavaMethodCallMatcher.MethodCall> find(ShallowEntity root,
        ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver) {
        List<JavaMethodCallMatcher.MethodCall> result = new ArrayList<>();
        // Results are appended in matcher order, and a call matched by two matchers appears twice.
        for (JavaMethodCallMatcher matcher : matchers) {
            result.addAll(matcher.find(root, typeResolution, typeResolver));
        }
        return result;
    }
}
