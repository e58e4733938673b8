/*
 * Checks C/C++ helpers: type sizes under the default or a given word size, padding arithmetic,
 * header detection by file extension, the allowed std specializations, and the text region of a
 * function signature built with MarkedEntityTrees.
 */
package eu.galriro.check.framework.util.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.MarkedEntityTrees;

/** Tests {@link BinarySizeCheckUtils} and {@link CppCheckUtils}. */
class CppUtilsTest {

	@Test
	void typeSizes() {
		// "long" is 8 bytes by default but 4 when word size 4 is passed, as is "char*". The "[]"
		// suffix gives the element size. A "const" qualifier makes the type unknown.
		assertEquals(Optional.of(8), BinarySizeCheckUtils.determineSizeOfType("long"));
		assertEquals(Optional.of(4), BinarySizeCheckUtils.determineSizeOfType("long", 4));
		assertEquals(Optional.of(4), BinarySizeCheckUtils.determineSizeOfType("std::uint32_t"));
		assertEquals(Optional.of(2), BinarySizeCheckUtils.determineSizeOfType("unsigned short int[]"));
		assertEquals(Optional.of(4), BinarySizeCheckUtils.determineSizeOfType("char*", 4));
		assertEquals(Optional.empty(), BinarySizeCheckUtils.determineSizeOfType("const int"));
		assertTrue(BinarySizeCheckUtils.isSupportedType("__int64_t"));
		assertFalse(BinarySizeCheckUtils.isSupportedType("std::size_t"));
		// Padding is the distance to the next multiple of the alignment: 5 needs 3 more bytes to
		// reach 8, and 8 needs none.
		assertEquals(3, BinarySizeCheckUtils.calculatePadding(5, 4));
		assertEquals(0, BinarySizeCheckUtils.calculatePadding(8, 4));
	}

	@Test
	void headersAndSignatureLocation() {
		// The extension check ignores case (".HPP"), and a name without an extension is not a
		// header.
		assertTrue(CppCheckUtils.isHeaderFile("src/a/B.HPP"));
		assertFalse(CppCheckUtils.isHeaderFile("src/a/b.cpp"));
		assertFalse(CppCheckUtils.isHeaderFile("src/Makefile"));
		assertTrue(CppCheckUtils.ALLOWED_SPECIALIZATIONS_BY_NAMESPACE.get("std").contains("hash"));

		String code = "int\nsum(int a,\n    int b) {\n  return a + b;\n}\n";
		ShallowEntity method = MarkedEntityTrees.parse("«METHOD/function/sum|int\nsum(int a,\n    int b) {\n"
				+ "  «STATEMENT/simple statement|return a + b;»\n}»", ELanguage.CPP).getFirst();
		TextRegionLocation location = CppCheckUtils.extractSignatureLocationFrom("src/sum.cpp", method);
		assertEquals("src/sum.cpp:1-3 [0," + code.indexOf('{') + "]", location.toString());
	}
}
