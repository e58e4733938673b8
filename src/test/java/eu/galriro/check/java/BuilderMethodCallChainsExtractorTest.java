/*
 * Checks that BuilderMethodCallChainsExtractor splits a Java method body into call chains and
 * links each chain to the chains it depends on. The test builds an entity tree from annotated
 * source lines and hands method m to the extractor. It then compares the chain texts, the
 * identifier sets the first chains read and write, and the results of getRelated for two indices.
 */
package eu.galriro.check.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LineEntityTrees;
import eu.galriro.check.java.BuilderMethodCallChainsExtractor.MethodCallChain;
import eu.galriro.check.java.BuilderMethodCallChainsExtractor.MethodCallChains;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BuilderMethodCallChainsExtractorTest {

	/** Call chains of a method with what they read and write, and the chains a later one depends on. */
	@Test
	void extractsChainsAndTheirDependencies() {
		// Each source line ends with a marker giving the entity kind, subtype and name the tree
		// builder assigns to that line. The root's first child is class A, whose last child is
		// method m.
		ShallowEntity type = LineEntityTrees.build(ELanguage.JAVA,
				"class A {                                                    //TYPE|class|A",
				"	Builder base;                                             //ATTRIBUTE|attribute|base",
				"	@Named(\"m\") void m(@Named(\"x\") Config config, int n) {    //METHOD|method|m",
				"		Builder b = base.with(config).size(n);                //STATEMENT|local variable",
				"		Other o = Other.create();                             //STATEMENT|local variable",
				"		if (n > 0) {                                          //STATEMENT|simple statement",
				"			Result r = b.build(o.get(), List.of(n, 2));       //STATEMENT|local variable",
				"		}",
				"		b.reset();                                            //STATEMENT|simple statement",
				"	}",
				"}").getChildren().getFirst();
		MethodCallChains chains = BuilderMethodCallChainsExtractor.extractMethodCallChains(type.getChildren().getLast());

		// Chains come in source order, and argument chains such as o.get() and List.of(n, 2) are
		// listed after the chain that contains them.
		assertEquals(List.of("base.with(config).size(n)", "Other.create()", "b.build(o.get(), List.of(n,2))",
				"o.get()", "List.of(n, 2)", "b.reset()"), chains.chains().stream().map(BuilderMethodCallChainsExtractorTest::calls).toList());
		MethodCallChain first = chains.chains().getFirst();
		assertEquals(Set.of("base", "config", "n"), first.readingIdentifiers());
		// The first chain writes everything it reads plus the local b that it is assigned to.
		assertEquals(Set.of("base", "config", "n", "b"), first.writingIdentifiers());
		assertEquals(Set.of("o"), chains.chains().get(1).writingIdentifiers());
		// getRelated(5), for b.reset(), gives the chains it depends on through b and o, plus
		// itself, in source order. The nested o.get() and List.of(n, 2) are not among them.
		assertEquals(List.of("base.with(config).size(n)", "Other.create()", "b.build(o.get(), List.of(n,2))",
				"b.reset()"), chains.getRelated(5).stream().map(BuilderMethodCallChainsExtractorTest::calls).toList());
		// getRelated(4), for List.of(n, 2), reaches only the first chain, which also uses n, and
		// itself.
		assertEquals(List.of("base.with(config).size(n)", "List.of(n, 2)"),
				chains.getRelated(4).stream().map(BuilderMethodCallChainsExtractorTest::calls).toList());
	}

	/**
	 * Renders a chain as its calls, each shown by toString, joined with dots.
	 */
	private static String calls(MethodCallChain chain) {
		return String.join(".", chain.calls().stream().map(Object::toString).toList());
	}
}
