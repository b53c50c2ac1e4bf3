/*
 * Loads small xyz and DXF files through their loaders into MeshSpecs and evaluates the
 * triangulated surfaces with ValueContour2D. Malformed xyz, contour and DXF files must give
 * IllegalArgumentException.
 */
package obvalio.value;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.value.Loaders.MeshSpec;

class LoadersTest {
	@TempDir
	Path dir;

	String write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/**
	 * Splits the mesh points into 2D positions and heights so the mesh can be evaluated as a
	 * contour surface at (x, y).
	 */
	static double at(MeshSpec ms, double x, double y) {
		javax.vecmath.Point2d[] xy = new javax.vecmath.Point2d[ms.points.length];
		double[] z = new double[xy.length];
		for (int i = 0; i < xy.length; i++) {
			xy[i] = new javax.vecmath.Point2d(ms.points[i].x, ms.points[i].y);
			z[i] = ms.points[i].z;
		}
		return new ValueContour2D("", xy, ms.tris, z).getValue(x, y);
	}

	@Test
	void xyzPointsAreTriangulated() throws Exception {
		// The file mixes a # comment, a comma-separated line and a blank line; tris holds three
		// point indices per triangle, so 6 means two triangles.
		MeshSpec ms = new Loaders.XyzMig().getMeshSpecs(write("a.xyz", "# x y z\n0 0 0\n10,0,10\n10 10 30\n\n0 10 20\n"))[0];
		assertEquals(4, ms.points.length);
		assertEquals(6, ms.tris.length);
		assertEquals(15, at(ms, 5, 5), 1e-9);
	}

	@Test
	void dxfFacesAndPolylines() throws Exception {
		// The 3DFACE corners are (0,0,1), (4,0,5), (4,4,9) and (0,4,5).
		String face = "0\n3DFACE\n8\nL\n10\n0\n20\n0\n30\n1\n11\n4\n21\n0\n31\n5\n12\n4\n22\n4\n32\n9\n13\n0\n23\n4\n33\n5\n";
		// Two polylines, at elevation 50 along y = 0 and at 70 along y = 8; together they form the
		// second mesh, which gives 60 halfway, at y = 4.
		String lw = "0\nLWPOLYLINE\n38\n50\n10\n0\n20\n0\n10\n8\n20\n0\n0\nLWPOLYLINE\n38\n70\n10\n0\n20\n8\n10\n8\n20\n8\n";
		MeshSpec[] mss = new Loaders.DxfMig().getMeshSpecs(write("a.dxf", "0\nSECTION\n2\nENTITIES\n" + face + lw + "0\nENDSEC\n0\nEOF\n"));
		assertEquals(2, mss.length);
		assertEquals(4, mss[0].points.length);
		assertEquals(6, mss[0].tris.length);
		assertEquals(1 + 1 + 2, at(mss[0], 1, 2), 1e-9); // the face is the plane z = 1 + x + y
		assertEquals(60, at(mss[1], 4, 4), 1e-9);
	}

	@Test
	void malformedFilesGiveErrors() throws Exception {
		String xyz = write("b.xyz", "0 0 0\n1 0 x\n");
		Exception e = assertThrows(IllegalArgumentException.class, () -> new Loaders.XyzMig().getMeshSpecs(xyz));
		assertTrue(e.getMessage().contains("line 2"), e.getMessage());
		String ctr = write("b.ctr", "0 0\n");
		assertThrows(IllegalArgumentException.class, () -> new Loaders.ContourMig().getMeshSpecs(ctr));
		String dxf = write("b.dxf", "0\nSECTION\n0\nEOF\n");
		assertThrows(IllegalArgumentException.class, () -> new Loaders.DxfMig().getMeshSpecs(dxf));
	}
}
