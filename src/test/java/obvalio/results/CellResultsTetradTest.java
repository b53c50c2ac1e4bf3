/*
 * Reads a small TETRAD cell results file whose frames are out of time order and checks the
 * variables, the sorted times, the cell names and the values. The file includes a row wrapped onto
 * a second line, an exponent written without E and trailing blank lines. A value that is no number
 * must raise NumberFormatException.
 */
package obvalio.results;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CellResultsTetradTest {
	@TempDir
	Path dir;

	@Test
	void readsFramesWithAWrappedRowAndExponentsWithoutEAndEndingInBlankLines() throws Exception {
		// B2's SG of 0.5 sits on its own continuation line, and "-1.5-02" is read as -1.5E-02.
		Path f = Files.writeString(dir.resolve("cells.out"), "TETRAD cell results\n\n NPLOT  TIME\n"
				+ " 3 5.0\n\nCELL P T SG\nB2 110 210\n 0.5\nA1 100 -1.5-02 0.25\n NPLOT  TIME\n"
				+ " 3 1.0\n\nCELL P T SG\nA1 90 190 0.2\n\n  \n");
		CellResultsTetrad r = new CellResultsTetrad(f.toString());
		Data3D d = r.readData();
		assertEquals(3, d.getNumVariables());
		assertEquals("P", d.varIndexToName(0));
		assertEquals("SG", d.varIndexToName(2));
		assertEquals(2, d.varNameToIndex("SG"));
		assertEquals(-1, d.varNameToIndex("CELL"), "the cell name column is no variable");
		assertArrayEquals(new double[] {1.0, 5.0}, d.getTimes(0));
		// A1 gets index 0 even though B2 is read first.
		assertEquals(Map.of(0, "A1", 1, "B2"), r.getNameMap());
		assertEquals(-0.015, d.getCellValue(0, 1, 1));
		assertEquals(0.5, d.getCellValue(1, 1, 2));
		assertEquals(90, d.getCellValue(0, 0, 0));
		// B2 has no row at time 1
		assertEquals(0, d.getCellValue(1, 0, 0));
	}

	@Test
	void aValueThatIsNoNumberFailsTheRead() throws Exception {
		Path f = Files.writeString(dir.resolve("bad.out"), "TETRAD\n\n NPLOT  TIME\n 1 0.0\n\nCELL P\nA1 x1\n");
		assertThrows(NumberFormatException.class, () -> new CellResultsTetrad(f.toString()).readData());
	}
}
