package eu.galriro.check.framework.util;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;

import java.util.List;

/** Finds method calls in Java code. */
public interface IMethodCallMatcher {

	/** Finds the matching calls in the filtered code view of the given context. */
	List<JavaMethodCallMatcher.MethodCall> find(ICheckContext checkContext,
			JavaImportSensitiveTypeResolver typeResolver) throws CheckException;

	/** Finds the matching calls below the given root entity, or in it if it is a statement. */
	List<JavaMethodCallMatcher.MethodCall> find(ShallowEntity root, ITypeResolution typeResolution,
			JavaImportSensitiveTypeResolver typeResolver);
}
