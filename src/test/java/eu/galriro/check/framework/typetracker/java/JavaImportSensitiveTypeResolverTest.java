/*
 * Checks how a type resolver built from a file's import entities turns type names and expressions
 * into Accurate, Inaccurate or NotFound results. One resolver over ROOT serves most tests. ROOT's
 * import lines cover a specific, a wildcard, a module and a static import, plus a method whose
 * statements name types in several ways. Further tests call the single-strategy resolvers on
 * hand-built ImportInformation, merge results directly, and query the JDK catalogue of packages
 * and module contents, including that every catalogued java.base type loads.
 */
package eu.galriro.check.framework.typetracker.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.java.TypeUsageResolutionResult.Accurate;
import eu.galriro.check.framework.typetracker.java.TypeUsageResolutionResult.Inaccurate;
import eu.galriro.check.framework.typetracker.java.TypeUsageResolutionResult.NotFound;
import eu.galriro.check.framework.util.LineEntityTrees;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JavaImportSensitiveTypeResolverTest {

	/**
	 * Each trailing //TYPE|subtype|name comment makes an entity of its line; for the META lines
	 * the name is the imported text, with the star kept for the wildcard import.
	 */
	private static final ShallowEntity ROOT = LineEntityTrees.build(ELanguage.JAVA,
			"package p.q;                                 //META|package|p.q",
			"import java.util.Map;                        //META|import|java.util.Map",
			"import com.acme.*;                           //META|import|com.acme.*",
			"import module java.sql;                      //META|module import|java.sql",
			"import static java.util.Objects.isNull;      //META|static import|java.util.Objects.isNull",
			"class A {                                    //TYPE|class|A",
			"	void m() {                                //METHOD|method|m",
			"		java.util.List<String> l = new ArrayList<>(); //STATEMENT|local variable",
			"		x = a.b.m(Map.Entry.class);           //STATEMENT|simple statement",
			"	}",
			"}");

	private static final JavaImportSensitiveTypeResolver RESOLVER = new JavaImportSensitiveTypeResolver(ROOT);

	/** Type names resolve through imports, the JDK catalogue and full names. */
	@Test
	void resolvesTypeNamesThroughImports() {
		// String has no import; it resolves through the implicit java.lang package and stays
		// Accurate even with the unknown wildcard package in scope.
		assertEquals(new Accurate("java.lang.String"), RESOLVER.getPossibleFullyQualifiedTypeNames("String"));
		// Only the first segment, Map, goes through the specific import; the rest of the dotted
		// name is appended unchanged.
		assertEquals(new Accurate("java.util.Map.Entry"), RESOLVER.getPossibleFullyQualifiedTypeNames("Map.Entry"));
		// The outer type Thread comes from java.lang, then State is appended the same way.
		assertEquals(new Accurate("java.lang.Thread.State"),
				RESOLVER.getPossibleFullyQualifiedTypeNames("Thread.State"));
		// Connection exists in the module-imported java.sql, but the wildcard package could hold
		// one too, so both candidates are kept.
		assertEquals(new Inaccurate(Set.of("java.sql.Connection", "com.acme.Connection")),
				RESOLVER.getPossibleFullyQualifiedTypeNames("Connection"));
		// a fully qualified JDK name stays accurate despite the unknown wildcard import
		assertEquals(new Accurate("java.util.List"), RESOLVER.getPossibleFullyQualifiedTypeNames("java.util.List"));
		// A name the catalogue does not know has the wildcard package as its only candidate. It is
		// still Inaccurate because that package's contents are unknown.
		assertEquals(new Inaccurate(Set.of("com.acme.Foo")), RESOLVER.getPossibleFullyQualifiedTypeNames("Foo"));
		// A dotted name outside the catalogue is taken as written but cannot be confirmed.
		assertEquals(new Inaccurate(Set.of("x.y.Z")), RESOLVER.getPossibleFullyQualifiedTypeNames("x.y.Z"));

		// The single-name form returns the Accurate name. For an Inaccurate result, such as
		// Connection's, it returns the input text unchanged.
		assertEquals("java.util.Map", RESOLVER.getFullyQualifiedTypeName("Map"));
		assertEquals("Connection", RESOLVER.getFullyQualifiedTypeName("Connection"));
		// Specific imports are reported by simple name. The static import is listed on its own,
		// and the implicit java.lang appears among the wildcard packages, without the star.
		assertEquals(Set.of("Map"), RESOLVER.getSpecificImports());
		assertEquals(Set.of("java.lang", "com.acme"), RESOLVER.getWildcardImports());
		assertEquals(Set.of("java.util.Objects.isNull"), RESOLVER.getStaticImports());
		// The specific import of Map shadows the wildcard package for that simple name, as in
		// Java. Other names from that package, such as Bar, still count as imported.
		assertTrue(RESOLVER.isImported("java.util.Map"));
		assertFalse(RESOLVER.isImported("com.acme.Map"));
		assertTrue(RESOLVER.isImported("com.acme.Bar"));
		// a.Bar is read as a qualified name in package a, so it does not match the wildcard
		// package's Bar.
		assertTrue(RESOLVER.typeIsOf("Map", Set.of("java.util.Map")));
		assertTrue(RESOLVER.typeIsOf("Bar", Set.of("com.acme.Bar")));
		assertFalse(RESOLVER.typeIsOf("a.Bar", Set.of("com.acme.Bar")));
	}

	/** Expression types come from the handed-in lookup, constructors and known methods. */
	@Test
	void decidesTypeOfExpressions() {
		// A lookup with no parent scope and one variable m. Its declared generic type is reduced
		// to java.util.Map when resolved.
		ScopedTypeLookup lookup = new ScopedTypeLookup(null, List.of(new TypedVariable("m", "Map<String, Integer>")));
		Set<String> map = Set.of("java.util.Map");
		assertEquals(Optional.of("java.util.Map"), RESOLVER.getFullyQualifiedTypeOfIdentifier("m", lookup));
		// x is not known, so the true result must come from m, the assigned side. A known type
		// outside the set gives false, while an unknown name gives empty.
		assertEquals(Optional.of(true), RESOLVER.isOfType(tokens("x = m"), map, lookup));
		assertEquals(Optional.of(false), RESOLVER.isOfType(tokens("m"), Set.of("java.util.List"), lookup));
		assertEquals(Optional.empty(), RESOLVER.isOfType(tokens("unknown"), map, lookup));
		// Constructor calls resolve from the named type, whether it is qualified or carries type
		// arguments; nested parentheses in the arguments do not disturb this.
		assertEquals(Optional.of(true), RESOLVER.isOfType(tokens("new java.util.Map<K, V>()"), map, lookup));
		assertEquals(Optional.of(true), RESOLVER.isOfType(tokens("new Map(a(b))"), map, lookup));
		// The last argument names methods whose result is taken to be of the asked type; a call to
		// any other method stays undecided.
		assertEquals(Optional.of(true), RESOLVER.isOfType(tokens("create(1)"), map, lookup, Set.of("create")));
		assertEquals(Optional.empty(), RESOLVER.isOfType(tokens("other(1)"), map, lookup, Set.of("create")));
		// A parenthesized name, a literal and an empty token list are all left undecided.
		assertEquals(Optional.empty(), RESOLVER.isOfType(tokens("(m)"), map, lookup));
		assertEquals(Optional.empty(), RESOLVER.isOfType(tokens("1"), map, lookup));
		assertEquals(Optional.empty(), RESOLVER.isOfType(List.of(), map, lookup));
	}

	/** Each distinct type usage of an entity is resolved once; the method of a qualified call is left out. */
	@Test
	void listsReferencedTypes() {
		// ROOT's last child is class A, and A's first child is method m.
		ShallowEntity method = ROOT.getChildren().getLast().getChildren().getFirst();
		List<TypeUsageResolutionResult> types = RESOLVER.getReferencedTypes(method).toList();
		// java.util.List comes from the fully qualified usage, and String from its type argument.
		assertTrue(types.contains(new Accurate("java.util.List")));
		assertTrue(types.contains(new Accurate("java.lang.String")));
		
		// ArrayList has no specific import and java.util is not wildcard-imported, so the wildcard
		// package is its only candidate.
		assertTrue(types.contains(new Inaccurate(Set.of("com.acme.ArrayList"))));
		// The remaining qualifier a.b is kept as an unconfirmed qualified type name.
		assertTrue(types.contains(new Inaccurate(Set.of("a.b"))));
		// Map.Entry comes from the class literal passed as an argument.
		assertTrue(types.contains(new Accurate("java.util.Map.Entry")));
	}

	/** Resolver order and merging: the first accurate result ends the search. */
	@Test
	void mergesResultsInResolverOrder() {
		// NotFound is neutral on either side of a merge. Merging an Accurate name into an
		// Inaccurate result adds that name to the candidates.
		Inaccurate inaccurate = new Inaccurate(Set.of("a.B"));
		assertEquals(inaccurate, new NotFound().merge(inaccurate));
		assertEquals(inaccurate, inaccurate.merge(new NotFound()));
		assertEquals(new Inaccurate(Set.of("a.B", "c.B")), inaccurate.merge(new Accurate("c.B")));
		assertEquals(new Inaccurate(Set.of("a.B", "d.B")), inaccurate.merge(new Inaccurate(Set.of("d.B"))));
		// Merging into an Accurate result is rejected, since the search stops at the first
		// Accurate one. An Inaccurate result with no candidates cannot be built.
		assertThrows(IllegalStateException.class, () -> new Accurate("a.B").merge(new NotFound()));
		assertThrows(IllegalStateException.class, () -> new Inaccurate(Set.of()));

		// Package p; List mapped to my.List; the type java.util.Map wildcard-imported; two
		// imported modules, one of them unknown; and an empty last set.
		ImportInformation imports = new ImportInformation("p", Map.of("List", "my.List"), Set.of("java.util.Map"),
				Set.of("java.desktop", "unknown.module"), Set.of());
		// Only the first segment, List, is looked up in the specific-import map, which gives
		// my.List.X.
		assertEquals(new Accurate("my.List.X"), new SpecificImportResolver().resolve(imports, "List.X"));
		// Each resolver uses only its own kind of import, so the same-package resolver ignores the
		// mapping of List.
		assertEquals(new NotFound(), new SamePackageImportResolver().resolve(imports, "List"));
		// A wildcard import of a type exposes its nested types, so Entry resolves. List is not
		// nested in Map, so it does not.
		assertEquals(new Accurate("java.util.Map.Entry"), new WildcardImportResolver().resolve(imports, "Entry"));
		assertEquals(new NotFound(), new WildcardImportResolver().resolve(imports, "List"));
		// java.awt.Frame lies in java.desktop. The unknown module contributes nothing and raises
		// no error.
		assertEquals(new Accurate("java.awt.Frame.X"), new ModuleImportResolver().resolve(imports, "Frame.X"));
		// javax.print.attribute.AttributeSet and javax.swing.text.AttributeSet are both in java.desktop
		assertEquals(new NotFound(), new ModuleImportResolver().resolve(imports, "AttributeSet"));
		// the modules that an imported module requires transitively are imported too
		assertEquals(new Accurate("java.sql.Connection"), new ModuleImportResolver().resolve(
				new ImportInformation(null, Map.of(), Set.of(), Set.of("java.se"), Set.of()), "Connection"));
		// A simple name is not a fully qualified usage, so this resolver finds nothing.
		assertEquals(new NotFound(), new FullyQualifiedUsageResolver().resolve(imports, "List"));
	}

	/** Catalogue queries by package and outer type. */
	@Test
	void answersCatalogueQueries() {
		// Nested types are catalogued by binary name, with $ between the outer and the nested
		// type.
		assertTrue(JavaPlatformModules.MODULE_TO_IMPORTS.get("java.base").contains("java.util.Map$Entry"));
		// java.se lists no types of its own; its types come only through the modules it requires
		// transitively.
		assertTrue(JavaPlatformModules.MODULE_TO_IMPORTS.get("java.se").isEmpty());
		// Subpackages include deeper levels but not the package itself.
		assertTrue(WildcardImportResolver.getSubpackages("java.util").containsAll(
				Set.of("java.util.concurrent", "java.util.concurrent.atomic")));
		assertFalse(WildcardImportResolver.getSubpackages("java.util").contains("java.util"));
		// Types are listed by simple name, nested ones with $. Given an outer type instead of a
		// package, the nested types come back by their bare names.
		assertTrue(WildcardImportResolver.getTypesInPackage("java.util").containsAll(Set.of("List", "Map$Entry")));
		assertEquals(Set.of("SimpleEntry", "SimpleImmutableEntry"),
				WildcardImportResolver.getTypesInPackage("java.util.AbstractMap"));
		// An unknown package gives an empty set rather than failing.
		assertTrue(WildcardImportResolver.getTypesInPackage("org.example").isEmpty());
	}

	/** The catalogue that ModuleInformationExtractorHelper generated lists real JDK types. */
	@Test
	void catalogueListsLoadableJdkTypes() throws ClassNotFoundException {
		Set<String> base = JavaPlatformModules.MODULE_TO_IMPORTS.get("java.base");
		// The size bound keeps an empty or truncated catalogue from letting the loop below pass
		// trivially.
		assertTrue(base.size() > 1000);
		for (String type : base) {
			// With initialize false, the class loads without running static initializers. An entry
			// the platform loader cannot find throws ClassNotFoundException and fails the test.
			// Binary names with $ are the form Class.forName expects.
			Class.forName(type, false, ClassLoader.getPlatformClassLoader());
		}
	}

	private static List<IToken> tokens(String code) {
		return ScannerUtils.getTokens(code, ELanguage.JAVA, "Test");
	}
}
