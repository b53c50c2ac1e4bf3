/*
 * Checks that ElemEncoder turns cell ids into five-character element names, blank- or zero-padded,
 * that decode reverses both forms and trimmed names, and that ids outside 0..MAX_IDS - 1 are
 * rejected.
 */
package obvalio.mesh;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ElemEncoderTest {
	@Test
	void namesAndBack() {
		ElemEncoder e = new ElemEncoder();
		assertEquals("00042", e.encodeWithZeros(42));
		assertEquals("   42", e.encode(42));
		assertEquals("04321", e.encodeWithZeros(4321));
		// Past four digits, the leading place of the name is a letter, as the Z9999 case for the
		// largest id also shows.
		assertEquals("C3456", e.encodeWithZeros(123456));
		assertEquals("Z9999", e.encode(ElemEncoder.MAX_IDS - 1));
		for (int id : new int[] { 0, 7, 100, 4321, 123456, ElemEncoder.MAX_IDS - 1 }) {
			assertEquals(id, e.decode(e.encode(id)));
			assertEquals(id, e.decode(e.encodeWithZeros(id)));
			assertEquals(id, e.decode(e.encode(id).trim()));
		}
		// A name that no id encodes to decodes as -1.
		assertEquals(-1, e.decode("BOUND"));
	}

	@Test
	void idPastTheRange() {
		ElemEncoder e = new ElemEncoder();
		assertThrows(IllegalArgumentException.class, () -> e.encode(ElemEncoder.MAX_IDS));
		assertThrows(IllegalArgumentException.class, () -> e.encodeWithZeros(-1));
	}
}
