/*
 * Checks a fluent matcher that finds method and constructor calls on given types in an entity
 * tree. A matcher is set up with create, onTypes and filters. find then walks ROOT or a subtree,
 * using TYPES for variable types and RESOLVER for ROOT's imports, and returns the calls in source
 * order. describe turns each call into its name, arguments and 1-based line, so the expectations
 * read as text.
 */
package eu.galriro.check.framework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher.MethodCall;

import java.util.List;

import org.junit.jupiter.api.Test;

class JavaMethodCallMatcherTest {

	private static final ShallowEntity ROOT = LineEntityTrees.build(ELanguage.JAVA,
			"import org.apache.Logger;                           //META|import|org.apache.Logger",
			"import org.apache.LogManager;                       //META|import|org.apache.LogManager",
			"import static org.apache.Checks.check;              //META|static import|org.apache.Checks.check",
			"import org.other.*;                                 //META|import|org.other.*",
			"class A {                                           //TYPE|class|A",
			"	Logger field = LogManager.getLogger(A.class);    //ATTRIBUTE|attribute|field",
			"	void m(Logger log) {                             //METHOD|method|m",
			"		log.info(\"x\", 1);                          //STATEMENT|simple statement",
			"		check(log);                                  //STATEMENT|simple statement",
			"		new org.apache.Logger(\"a\").info(\"z\");    //STATEMENT|simple statement",
			"		Widget w = Widget.getInstance();             //STATEMENT|local variable",
			"		Widget v = Widget.INSTANCE;                  //STATEMENT|local variable",
			"		Stream.of(1).map(Logger::new);               //STATEMENT|simple statement",
			"		w = new Widget(1, g(2, 3));                  //STATEMENT|simple statement",
			"		org.apache.Logger.info(\"q\");               //STATEMENT|simple statement",
			"		run(() -> {                                  //STATEMENT|simple statement",
			"			log.info(\"lambda\");                    //STATEMENT|simple statement",
			"		});",
			"		sb.append(a).append(b).toString();           //STATEMENT|simple statement",
			"		b.setA(1).build();                           //STATEMENT|simple statement",
			"		new org.other.Builder().setA(1).setB(2).build(); //STATEMENT|simple statement",
			"	}",
			"}");

	/**
	 * Logger resolves through its import and StringBuilder through java.lang, while b's type is
	 * given in full.
	 */
	private static final ScopedTypeLookup LOOKUP = new ScopedTypeLookup(null,
			List.of(new TypedVariable("log", "Logger"), new TypedVariable("sb", "StringBuilder"),
					new TypedVariable("b", "org.other.Builder")));

	/**
	 * Every entity gets the same lookup, so log, sb and b are known in any scope, the lambda body
	 * included.
	 */
	private static final ITypeResolution TYPES = entity -> LOOKUP;

	private static final JavaImportSensitiveTypeResolver RESOLVER = new JavaImportSensitiveTypeResolver(ROOT);

	/** Calls of given methods on a type, constructor calls and calls chained after a found call. */
	@Test
	void findsCallsConstructorsAndChains() {
		JavaMethodCallMatcher info = JavaMethodCallMatcher.create().onTypes("org.apache.Logger")
				.withTargetMethodNames("info").withTag("info");
		assertEquals(List.of("info(\"x\"|1)@8", "info(\"z\")@10", "info(\"q\")@15", "info(\"lambda\")@17"),
				describe(info.find(ROOT, TYPES, RESOLVER)));

		// Widget resolves through the wildcard import. The getInstance call and the INSTANCE field
		// are not constructors here.
		JavaMethodCallMatcher widgets = JavaMethodCallMatcher.create().onTypes("org.other.Widget").constructors();
		assertEquals(List.of("Widget(1|g(2,3))@14"), describe(widgets.find(ROOT, TYPES, RESOLVER)));
		// Combined results are concatenated without removing duplicates: 4 info calls, 1
		// constructor and 4 info calls again make 9.
		assertEquals(9, MethodCallMatchers.combine(info, widgets, info).find(ROOT, TYPES, RESOLVER).size());

		MethodCall append = JavaMethodCallMatcher.create().onTypes("java.lang.StringBuilder")
				.withTargetMethodNames("append").withChainingAllowed(true).find(ROOT, TYPES, RESOLVER).getFirst();
		// findChainedCalls yields the calls that follow the found one. Their parameters are a flat
		// token list, unlike the per-argument lists of MethodCall.
		assertEquals(List.of("append[b]", "toString[]"), append.findChainedCalls().stream()
				.map(call -> call.methodName() + call.parameters().stream().map(IToken::getText).toList()).toList());
	}

	/** The ways a receiver is accepted, parameter predicates and the singleton and method-reference constructors. */
	@Test
	void appliesReceiverRulesAndFilters() {
		// The name in.o matches info, so target names act as patterns. The count of two drops the
		// other info calls.
		assertEquals(List.of("info(\"x\"|1)@8"), describe(JavaMethodCallMatcher.create().onTypes("org.apache.Logger")
				.withTargetMethodNames("in.o").withParameterCount(2).find(ROOT, TYPES, RESOLVER)));
		// check has no receiver but comes in through the static import of Checks.
		assertEquals(List.of("check(log)@9"), describe(JavaMethodCallMatcher.create()
				.onTypes("org.apache.Checks").withTargetMethodNames("check").find(ROOT, TYPES, RESOLVER)));
		// The static call sits in a field initializer, outside any method.
		assertEquals(List.of("getLogger(A.class)@6"), describe(JavaMethodCallMatcher.create()
				.onTypes("org.apache.LogManager").withTargetMethodNames("getLogger").find(ROOT, TYPES, RESOLVER)));
		// static calls in declarations are found with chaining allowed too
		assertEquals(List.of("getLogger(A.class)@6"),
				describe(JavaMethodCallMatcher.create().onTypes("org.apache.LogManager").withTargetMethodNames("getLogger")
						.withChainingAllowed(true).find(ROOT, TYPES, RESOLVER)));
		// the first method after the constructor returns the builder, so the later target is checked
		assertEquals(List.of("build()@20", "build()@21"), describe(JavaMethodCallMatcher.create().onTypes("org.other.Builder")
				.withTargetMethodNames("build").withKnownMethodReturningSameType("setA").find(ROOT, TYPES, RESOLVER)));
		// the INSTANCE field counts like a getInstance() call
		assertEquals(List.of("Widget()@11", "Widget()@12", "Widget(1|g(2,3))@14"),
				describe(JavaMethodCallMatcher.create().onTypes("org.other.Widget").constructorsAndGetInstanceCalls()
						.find(ROOT, TYPES, RESOLVER)));
		assertEquals(List.of("Logger(\"a\")@10", "Logger()@13"), describe(JavaMethodCallMatcher.create()
				.onTypes("org.apache.Logger").constructors().withParameterMaxCount(1).find(ROOT, TYPES, RESOLVER)));
		ShallowEntity statement = ROOT.getChildren().getLast().getChildren().getLast().getChildren().getFirst();
		assertEquals(List.of("info(\"x\"|1)@8"), describe(JavaMethodCallMatcher.create().onTypes("org.apache.Logger")
				.withTargetMethodNames("info").find(statement, TYPES, RESOLVER)));
		// There is no warn call, so the result is empty whatever the parameter bound.
		assertEquals(List.of(), describe(JavaMethodCallMatcher.create().onTypes("org.apache.Logger")
				.withTargetMethodNames("warn").withParameterMinCount(0).find(ROOT, TYPES, RESOLVER)));
	}

	/** Describes calls as name(arguments separated by |)@1-based line. */
	private static List<String> describe(List<MethodCall> calls) {
		// Token line numbers start at 0, hence the +1.
		return calls.stream().map(call -> call.methodName() + "(" + String.join("|", call.parameters().stream()
				.map(parameter -> String.join("", parameter.stream().map(IToken::getText).toList())).toList()) + ")@"
				+ (call.token().getLineNumber() + 1)).toList();
	}
}
