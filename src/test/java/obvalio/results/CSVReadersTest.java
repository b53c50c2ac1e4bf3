/*
 * Checks the two CSV result readers end to end. Each test writes a small file into a JUnit
 * temporary folder, reads it through CSVElemReader or CSVConnReader with one shared ElemEncoder,
 * and asserts on the Data3D that comes back. Element rows become per-cell values of each variable
 * over time. Connection rows become per-connection values, with the cell pair of each connection
 * kept by the reader. Bad input surfaces as an IOException.
 */
package obvalio.results;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.mesh.ElemEncoder;

class CSVReadersTest {
	@TempDir
	Path dir;

	/**
	 * One encoder serves all tests; the asserts below place the rows of "00002" at cell 2 and
	 * those of "00000" at cell 0.
	 */
	private static final ElemEncoder NAMES = new ElemEncoder();

	private String write(String name, String text) throws IOException {
		Path f = dir.resolve(name);
		Files.writeString(f, text);
		return f.toString();
	}

	@Test
	void elementFileReadsIntoCellScalars() throws Exception {
		// TIME(S), ELEM and INDEX are not variables, so only P and T are; 0.10000000E+04 is the
		// second time, 1000 s.
		String f = write("OUTPUT_ELEME.csv",
				"\"TIME(S)\",\"ELEM\",\"INDEX\",\"P\",\"T\"\n"
				+ " 0.00000000E+00,\"00002\", 1, 1.0E+05, 20.0\n"
				+ " 0.00000000E+00,\"00000\", 2, 2.0E+05, 21.0\n"
				+ " 0.10000000E+04,\"00002\", 1, 1.5E+05, 30.0\n"
				+ " 0.10000000E+04,\"00000\", 2, 2.5E+05, 31.0\n");
		CSVElemReader r = new CSVElemReader(f, NAMES);
		Data3D d = r.readData();
		assertEquals(2, d.getNumVariables());
		assertEquals("T", d.varIndexToName(1));
		assertEquals(0, d.varNameToIndex("P"));
		assertArrayEquals(new double[] {0, 1000}, d.getTimes(0));
		// Arguments run cell, time index, variable: cell 0 at 1000 s holds P = 2.5E+05 from the
		// last row.
		assertEquals(2.5e5, d.getCellValue(0, 1, 0));
		assertEquals(30.0, d.getCellValue(2, 1, 1));
		assertTrue(Double.isNaN(d.getCellValue(1, 0, 0)), "a cell without a row has no value");
		// For variable 0, the cells in the order their rows appear within a time: "00002" then
		// "00000".
		assertArrayEquals(new int[] {2, 0}, d.getMappedCellIDs(0));
		assertArrayEquals(new double[] {20, 30}, d.getCellHistory(2, 1));
	}

	@Test
	void connectionFileReadsByConnectionWithItsCellPairs() throws Exception {
		String f = write("OUTPUT_CONNE.csv",
				"\"TIME(S)\",\"ELEM1\",\"ELEM2\",\"INDEX\",\"FLOH\",\"FLOF\"\n"
				+ " 0.50000000E+02,\"00000\",\"00001\", 1, 3.0, -1.0E-03\n"
				+ " 0.50000000E+02,\"00002\",\"00001\", 2, 4.0, 2.0E-03\n"
				+ " 0.10000000E+03,\"00000\",\"00001\", 1, 5.0, -3.0E-03\n"
				+ " 0.10000000E+03,\"00002\",\"00001\", 2, 6.0, 4.0E-03\n");
		CSVConnReader r = new CSVConnReader(f, NAMES);
		Data3D d = r.readData();
		List<int[]> conns = r.getConnections();
		assertEquals(2, conns.size());
		// Connection 1 is the second row's pair, ELEM1 "00002" and ELEM2 "00001"; the connections,
		// not the elements, are the cells of the Data3D.
		assertArrayEquals(new int[] {2, 1}, conns.get(1));
		assertEquals(2, d.getNumCells(0));
		assertEquals("FLOF", d.varIndexToName(1));
		assertArrayEquals(new double[] {50, 100}, d.getTimes(1));
		assertEquals(4.0e-3, d.getCellValue(1, 1, 1));
		assertEquals(3.0, d.getCellValue(0, 0, 0));
		assertArrayEquals(new int[] {0, 1}, d.getMappedCellIDs(1));
		// The record map is per variable; an index past the variables (an expanded flux index) fails.
		assertThrows(IndexOutOfBoundsException.class, () -> d.getMappedCellIDs(2));
	}

	@Test
	void malformedFilesAreIOExceptions() throws Exception {
		String elem = write("e.csv", "\"TIME\",\"ELEM\",\"P\"\n1.0,\"00000\", 1\n1.0,\"00001\", 1.0x5\n");
		IOException e = assertThrows(IOException.class, () -> new CSVElemReader(elem, NAMES).readData());
		// The message names the line as ":3:", the row holding 1.0x5.
		assertTrue(e.getMessage().contains(":3:"), e.getMessage());
		String conn = write("c.csv", "\"TIME\",\"ELEM1\",\"ELEM2\",\"FLOF\"\n1.0,\"00000\",\"BOUND\", 1.0\n");
		e = assertThrows(IOException.class, () -> new CSVConnReader(conn, NAMES).readData());
		assertTrue(e.getMessage().contains("unknown element \"BOUND\""), e.getMessage());
		// The two times list different elements, one row each, which the reader refuses.
		String rows = write("r.csv", "\"TIME\",\"ELEM\",\"P\"\n1.0,\"00000\", 1\n2.0,\"00001\", 1\n");
		assertThrows(IOException.class, () -> new CSVElemReader(rows, NAMES).readData());
	}
}
