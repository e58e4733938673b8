/*
 * Checks StructAlignmentInfoExtractor on C++ structs, unions and classes built with
 * MarkedEntityTrees. layout condenses each result into "size/alignment/padding", optional packed
 * and aligned flags, the number of declared objects and the text of the last relevant token. The
 * cases cover padding between and after members, skipped static members and methods, packed and
 * aligned attributes, unions, nested types, word size, unknown sizes and the rejection of enums.
 */
package eu.galriro.check.framework.util.cpp.alignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.MarkedEntityTrees;

/** Tests {@link StructAlignmentInfoExtractor} through {@link TypeEntityAlignmentInfoExtractor#extract}. */
class StructAlignmentInfoExtractorTest {

	private static final StructAlignmentInfoExtractor EXTRACTOR = new StructAlignmentInfoExtractor();

	/**
	 * Extracts the info of the first entity of the marked code and describes it as "size/alignment/padding
	 * flags declarations last-token".
	 */
	private static String layout(String markedCode, int wordSize) {
		ShallowEntity type = MarkedEntityTrees.parse(markedCode, ELanguage.CPP).getFirst();
		// All file tokens are passed because attributes and declarators after the closing brace
		// lie outside the entity's own tokens.
		TypeEntityAlignmentInfo result = EXTRACTOR.extract(type, type.getAllTokensOfFile(), wordSize);
		ContainerTypeDataAlignmentInfo info = result.info();
		return info.getSize() + "/" + info.getAlignment() + "/" + info.getPadding() + (info.isPacked() ? " packed" : "")
				+ (info.isAlignedByAttribute() ? " aligned" : "") + " " + result.numberOfDeclarations() + " "
				+ result.lastRelevantToken().getText();
	}

	private static String attribute(String name, String code) {
		return "«ATTRIBUTE/attribute/" + name + "|" + code + "»";
	}

	@Test
	void structWithPaddingSkipsStaticMembersAndMethods() {
		// Layout: char c at 0, 3 bytes padding, int i at 4 to 8, buf[3] at 8 to 11, then 1 byte
		// tail padding to 12. Total padding is 4. The method, access label and static member take
		// no space.
		assertEquals("12/4/4 0 }", layout("«TYPE/struct/S|struct S { " + attribute("c", "char c;")
				+ attribute("i", "unsigned int i;") + "«METHOD/method/f|void f();»"
				+ attribute("count", "static int count;") + "«META/access|public:»" + attribute("buf", "char buf[3];")
				+ " }»;", 8));
	}

	@Test
	void packedAndAlignedAttributes() {
		// Packed: 1 + 4 = 5 bytes, alignment 1, no padding, and two declared objects, the last
		// being p2. aligned(16): char at 0, 7 bytes padding, double at 8 to 16, and the attribute
		// sets alignment to 16.
		assertEquals("5/1/0 packed 2 p2", layout("«TYPE/struct/P|struct __attribute__((packed)) P { "
				+ attribute("c", "char c;") + attribute("i", "int i;") + " }» p1, p2;", 8));
		assertEquals("16/16/7 aligned 1 a", layout("«TYPE/struct/<anonymous>|struct { " + attribute("c", "char c;")
				+ attribute("d", "double d;") + " }» __attribute__((aligned(16))) a;", 8));
		// The hex literal 0x10 counts as 16, so one char plus 15 bytes padding gives size 16.
		assertEquals("16/16/15 aligned 0 }", layout("«TYPE/struct/H|struct __attribute__((aligned(0x10))) H { "
				+ attribute("c", "char c;") + " }»;", 8));
		// A suffixed literal is an alignment; the attribute after the brace declares no object.
		assertEquals("8/8/7 aligned 0 )", layout("«TYPE/struct/A|struct A { " + attribute("c", "char c;")
				+ " }» __attribute__((aligned(8u)));", 8));
	}

	@Test
	void unionAndNestedStructAndWordSize() {
		// The union is as large as its largest member, char[5], rounded up to alignment 4: 8 bytes
		// with 3 padding. The last token is ";" because the marked entity includes it.
		assertEquals("8/4/3 0 ;", layout("«TYPE/union/U|union U { " + attribute("c", "char c[5];")
				+ attribute("i", "int i;") + " };»", 8));
		// c at 0 and 1 byte padding, then in (I: short + char = 3, rounded to 4, alignment 2) at 2
		// to 6. N declares no object and adds nothing. Then 2 bytes padding and long l at 8 to 16,
		// giving 16/8 with padding 1 + 2 = 3.
		assertEquals("16/8/3 0 }", layout("«TYPE/struct/O|struct O { " + attribute("c", "char c;")
				+ "«TYPE/struct/I|struct I { " + attribute("s", "short s;") + attribute("t", "char t;") + " }» in;"
				+ "«TYPE/struct/N|struct N { " + attribute("x", "int x;") + " }»;" + attribute("l", "long l;")
				+ " }»;", 8));
		// With word size 4 the pointer takes 4 bytes: char at 0, 3 padding, p at 4 to 8.
		assertEquals("8/4/3 0 }",
				layout("«TYPE/struct/W|struct W { " + attribute("c", "char c;") + attribute("p", "char *p;") + " }»;",
						4));
	}

	@Test
	void unknownAndEmptyTypes() {
		// An unknown member type makes size and padding -1 while int still sets alignment 4. An
		// array length that is a name makes all three -1. A class with only a method still takes 1
		// byte.
		assertEquals("-1/4/-1 0 }", layout("«TYPE/struct/X|struct X { " + attribute("m", "MyType m;")
				+ attribute("i", "int i;") + " }»;", 8));
		assertEquals("-1/-1/-1 0 }",
				layout("«TYPE/struct/Y|struct Y { " + attribute("m", "int m[SIZE];") + " }»;", 8));
		assertEquals("1/1/0 0 }", layout("«TYPE/class/E|class E { «METHOD/method/f|void f();» }»;", 8));
		List<ShallowEntity> enumEntity = MarkedEntityTrees.parse("«TYPE/enum/C|enum C { A };»", ELanguage.CPP);
		assertFalse(EXTRACTOR.isApplicable(enumEntity.getFirst()));
		assertThrows(IllegalArgumentException.class,
				() -> EXTRACTOR.extract(enumEntity.getFirst(), List.of(), 8));
	}
}
