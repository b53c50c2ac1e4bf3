/*
 * Tests MeshRect on a grid of two columns along x, one along y and three layers, where the middle
 * layer has no thickness. The tests cover cell ids and coordinates, volumes, neighbours across the
 * empty layer, connection areas and distances, box search and corner-point grid export.
 */
package obvalio.mesh;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.value.Value;
import obvalio.value.ValueConst;
import thunderheadeng.geometry.search.Containment;

class MeshRectTest {
	/** 2 x 1 columns, three layers; the middle one has no thickness. */
	static MeshRect mesh() {
		// The x edges give widths 1 and 2, and y spans 2. The z values give layers 1, 0 and 2
		// thick, so ids 0 and 1 lie at the bottom, 2 and 3 in the empty layer, and 4 and 5 on top.
		return new MeshRect(new double[] { 0, 1, 3 }, new double[] { 0, 2 },
				new Value[] { new ValueConst(0), new ValueConst(1), new ValueConst(1), new ValueConst(3) });
	}

	@Test
	void cellsIdsAndNeighbours() {
		MeshRect m = mesh();
		assertEquals(6, m.getCellCount());
		assertEquals(3, m.getNz());
		MeshRect.Cell c5 = m.getCell(1, 0, 2);
		// The cell at (i = 1, j = 0, k = 2) has id i + 2 * k = 5.
		assertEquals(5, m.getId(c5));
		assertEquals(new Point3i(1, 0, 2), m.getCellIJK(c5));
		assertNull(m.getCell(2, 0, 0));
		// Cell 5 measures 2 x 2 x 2, giving 8.
		assertEquals(8.0, c5.getVolume(), 1e-12);
		assertEquals(0.0, m.getCell(2).getVolume(), 1e-12);
		// Cell 1's node is its centre: x (1 + 3) / 2 = 2, y 1, z 0.5.
		assertEquals(new Point3d(2, 1, 0.5), m.getCell(1).getNode());
		assertEquals(new Point3d(3, 2, 3), m.getVert(m.getNumVerts() - 1));

		ICell c0 = m.getCell(0);
		// The face index picks the side: 1 gives the +x neighbour, 5 the cell above, 4 the cell
		// below, and 3 none on this one-row grid.
		assertEquals(m.getCell(1), m.getConnectedCell(c0, 1));
		assertNull(m.getConnectedCell(c0, 3));
		// z neighbours pass over the empty layer; empty cells have none.
		assertEquals(m.getCell(4), m.getConnectedCell(c0, 5));
		assertEquals(c0, m.getConnectedCell(m.getCell(4), 4));
		assertNull(m.getConnectedCell(m.getCell(2), 5));
		assertTrue(m.areConnected(c0, m.getCell(4)));
		assertFalse(m.areConnected(c0, m.getCell(2)));
		// Cell 5 lies diagonally from cell 0, so the two share no face.
		assertFalse(m.areConnected(c0, c5));
	}

	@Test
	void connectionsSkipEmptyCells() {
		MeshRect m = mesh();
		Map<String, double[]> got = new HashMap<>();
		for (IConnection c : m.getConnections((a, b) -> true))
			got.put(m.getId(c.getCellA()) + "-" + m.getId(c.getCellB()), new double[] { c.getCxArea(), c.getD1(), c.getD2() });
		// Two x links, 0-1 and 4-5, plus two z links, 0-4 and 1-5, that pass over the empty layer.
		// Cells 2 and 3 take part in none.
		assertEquals(4, got.size());
		// Area = y width 2 x layer thickness 1; d1 and d2 are half of cell 0's width (0.5) and
		// half of cell 1's width (1).
		assertArrayEquals(new double[] { 2, 0.5, 1 }, got.get("0-1"), 1e-12);
		assertArrayEquals(new double[] { 4, 0.5, 1 }, got.get("4-5"), 1e-12);
		// Area = 1 x 2; d1 is half the bottom layer (0.5) and d2 half the top layer (1).
		assertArrayEquals(new double[] { 2, 0.5, 1 }, got.get("0-4"), 1e-12);
		assertArrayEquals(new double[] { 4, 0.5, 1 }, got.get("1-5"), 1e-12);
		int n = 0;
		// The filter drops pairs whose first cell is 0, which leaves 4-5 and 1-5.
		for (IConnection c : m.getConnections((a, b) -> m.getId(a) != 0))
			++n;
		assertEquals(2, n);
	}

	@Test
	void findCellsInBox() {
		MeshRect m = mesh();
		Map<Integer, Containment> found = new HashMap<>();
		// The box test covers x 0..1.5 and z 0..3. Column 0 (x 0..1) is fully inside and column 1
		// (x 1..3) only partly, with the empty cells included.
		m.findCells(b -> {
			Point3d lo = b.getMin(), hi = b.getMax();
			if (hi.x < 0 || lo.x > 1.5 || hi.z < 0 || lo.z > 3)
				return Containment.OUTSIDE;
			return lo.x >= 0 && hi.x <= 1.5 && lo.z >= 0 && hi.z <= 3 ? Containment.INSIDE : Containment.PARTIAL;
		}, (cell, c) -> found.put(m.getId(cell), c));
		assertEquals(Map.of(0, Containment.INSIDE, 2, Containment.INSIDE, 4, Containment.INSIDE,
				1, Containment.PARTIAL, 3, Containment.PARTIAL, 5, Containment.PARTIAL), found);
	}

	@Test
	void writeCornerPointGrid(@TempDir Path dir) throws Exception {
		// A single 1 x 1 x 2 cell.
		MeshRect m = new MeshRect(new double[] { 0, 1 }, new double[] { 0, 1 }, new Value[] { new ValueConst(0), new ValueConst(2) });
		Path f = dir.resolve("grid.txt");
		m.writeCornerPointGrid(f.toString());
		List<String> lines = new ArrayList<>(Files.readAllLines(f));
		assertEquals("COORD", lines.get(0));
		// Two corners along each axis.
		assertEquals("i_j_k, 2, 2, 2", lines.get(1));
		// The pillar at i = 1, j = 1 runs from (1, 1, 2) at the top down to (1, 1, 0).
		assertEquals(String.format("1, 1, %f, %f, %f, %f, %f, %f", 1.0, 1.0, 2.0, 1.0, 1.0, 0.0), lines.get(6));
		assertEquals("ZCORN ", lines.get(7));
		assertEquals(String.format("0_1_1,%f, 1_1_1,%f, ", 2.0, 2.0), lines.get(9));
		assertEquals(String.format("0_0_0,%f, 1_0_0,%f, ", 0.0, 0.0), lines.get(10));
		assertEquals(12, lines.size());
	}
}
