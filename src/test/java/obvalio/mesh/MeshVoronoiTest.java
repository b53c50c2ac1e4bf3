/*
 * Tests MeshVoronoi on a 2 x 2 rectangle. Four sites at unit-square centres are layered by
 * constant z values, and the tests check cell and vertex counts, volumes, faces and connection
 * geometry across an empty middle layer. A second test covers sites on the rectangle's edge and
 * outside it.
 */
package obvalio.mesh;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import obvalio.value.Value;
import obvalio.value.ValueConst;

class MeshVoronoiTest {
	static final Rectangle2D RECT = new Rectangle2D.Double(0, 0, 2, 2);

	/**
	 * Wraps each z in a ValueConst to form the layer boundaries.
	 */
	static Value[] zs(double... z) {
		Value[] v = new Value[z.length];
		for (int i = 0; i < z.length; ++i)
			v[i] = new ValueConst(z[i]);
		return v;
	}

	@Test
	void cellsAndConnections() {
		// Four unit squares; the middle layer is empty.
		Point2d[] sites = { new Point2d(0.5, 0.5), new Point2d(1.5, 0.5), new Point2d(0.5, 1.5), new Point2d(1.5, 1.5) };
		// Four columns x three layers gives 12 cells; z 0, 1, 1, 3 makes layers 1, 0 and 2 thick.
		MeshVoronoi m = new MeshVoronoi(RECT, sites, zs(0, 1, 1, 3));
		assertEquals(12, m.getCellCount());
		// The 3 x 3 corners of the unit squares, repeated at 4 z levels, give 36 vertices.
		assertEquals(9, m.getNumVertColumns());
		assertEquals(36, m.getNumVerts());
		for (int col = 0; col < 4; ++col) {
			ALayeredMesh.LayeredCell c = m.getCell(m.getCellId(col, 2));
			assertEquals(new Point3d(sites[col].x, sites[col].y, 2), c.getNode());
			assertEquals(4, c.getLayerFace().length);
			// Unit area x thickness 2.
			assertEquals(2.0, c.getVolume(), 1e-9);
			assertEquals(0.0, m.getCell(m.getCellId(col, 1)).getVolume(), 1e-9);
			// Four sides plus top and bottom.
			assertEquals(6, c.getFaces().getAll().size());
			// The last of the cell's eight vertices lies on top, at z 3.
			assertEquals(3.0, m.getVert(c.getVerts()[7]).z, 1e-12);
		}
		int side = 0, up = 0;
		for (IConnection c : m.getConnections((a, b) -> true)) {
			ALayeredMesh.LayeredCell a = (ALayeredMesh.LayeredCell) c.getCellA(), b = (ALayeredMesh.LayeredCell) c.getCellB();
			assertNotEquals(1, a.getLayer());
			assertNotEquals(1, b.getLayer());
			if (a.getLayer() == b.getLayer()) {
				++side;
				// Side area = shared edge 1 x layer thickness, which is 1 in layer 0 and 2 in
				// layer 2.
				assertEquals(a.getLayer() == 0 ? 1.0 : 2.0, c.getCxArea(), 1e-9);
				assertEquals(0.5, c.getD1(), 1e-9);
				assertEquals(0.5, c.getD2(), 1e-9);
				// Diagonal cells meet only at the centre point.
				assertEquals(1.0, a.getLayerNode().distance(b.getLayerNode()), 1e-9);
			} else {
				++up;
				// The vertical link spans the empty layer: area is the unit square, d1 is half the
				// bottom layer and d2 half the top layer.
				assertEquals(1.0, c.getCxArea(), 1e-9);
				assertEquals(0.5, c.getD1(), 1e-9);
				assertEquals(1.0, c.getD2(), 1e-9);
			}
		}
		// Four shared edges in each of the two non-empty layers give 8 side links; each of the
		// four columns gives one vertical link.
		assertEquals(8, side);
		assertEquals(4, up);
	}

	@Test
	void sitesOnAndOutsideTheRectangle() {
		// Sites on the left edge and at the corner (2, 2) are allowed, and the cell volumes still
		// sum to 2 x 2 x 1 = 4.
		Point2d[] sites = { new Point2d(0, 1), new Point2d(1.5, 1.7), new Point2d(1.2, 0.3), new Point2d(2, 2) };
		MeshVoronoi m = new MeshVoronoi(RECT, sites, zs(0, 1));
		assertEquals(4, m.getCellCount());
		double total = 0;
		for (ICell c : m.getCells()) {
			assertTrue(c.getVolume() > 0);
			total += c.getVolume();
		}
		assertEquals(4.0, total, 1e-9);
		// x = 2.1 lies outside the 0..2 rectangle, so construction fails.
		sites[3] = new Point2d(2.1, 1);
		assertThrows(IllegalArgumentException.class, () -> new MeshVoronoi(RECT, sites, zs(0, 1)));
	}
}
