/*
 * Checks that VtuExportUtil writes VTU files of cell scalars and of flux vectors that leave out
 * inactive cells, reading each file back with VTK's XML reader. Each case builds a four-cell mesh,
 * marks cell 3 inactive through results(), which also writes the CSV results, and exports in the
 * chosen Voronoi mode. Values are looked up through the CellId array rather than by position. The
 * window must exist before results() runs, because that method takes the document from
 * ObvaLio.document().
 */
package obvalio.mesh;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioOptions;
import obvalio.gui.ToughDoc;
import obvalio.gui.modelview.util.VtkLoader;
import obvalio.mesh.VtuExportUtil.VoronoiExportMode;
import obvalio.results.Data3D;
import obvalio.results.ToughResults;
import obvalio.value.Value;
import obvalio.value.ValueConst;
import vtk.vtkDataArray;
import vtk.vtkUnstructuredGrid;
import vtk.vtkXMLUnstructuredGridReader;

class VtuExportUtilTest {
	@TempDir
	Path dir;

	/** Four 10 m cells along x (cell 3 inactive), the CSV output of cells 0-1-2 beside a model file. */
	private Data3D results(IMesh mesh) throws Exception {
		ToughDoc doc = (ToughDoc) ObvaLio.document();
		doc.setMesh(mesh);
		// Sets cell 3 inactive; every export below is expected to drop it.
		doc.getAttributes(mesh.getCell(3)).add("Active", false);
		ElemEncoder n = mesh.getEncoder();
		StringBuilder e = new StringBuilder("\"TIME\",\"ELEM\",\"INDEX\",\"P\"\n");
		// P = 100 + i, so cell 1 has P 101.
		for (int i = 0; i < 4; i++) e.append("0.0,\"").append(n.encodeWithZeros(i)).append("\", ").append(i + 1).append(", ").append(100 + i).append('\n');
		Files.writeString(dir.resolve(ToughResults.ELEME), e);
		Files.writeString(dir.resolve(ToughResults.CONNE), "\"TIME\",\"ELEM1\",\"ELEM2\",\"INDEX\",\"FLOF\"\n"
				+ "0.0,\"" + n.encodeWithZeros(0) + "\",\"" + n.encodeWithZeros(1) + "\", 1, 2.0\n"
				+ "0.0,\"" + n.encodeWithZeros(1) + "\",\"" + n.encodeWithZeros(2) + "\", 2, 4.0\n");
		return ToughResults.read(doc, dir.resolve("model.obv").toString(), mesh);
	}

	private static vtkUnstructuredGrid read(File f) {
		vtkXMLUnstructuredGridReader r = new vtkXMLUnstructuredGridReader();
		r.SetFileName(f.getPath());
		r.Update();
		return r.GetOutput();
	}

	/** The index of the tuple whose CellId is id, -1 if none. */
	private static int tupleOf(vtkDataArray ids, int id) {
		for (int i = 0; i < ids.GetNumberOfTuples(); i++) if ((int) ids.GetTuple1(i) == id) return i;
		return -1;
	}

	@Test
	void scalarsAndVectorsOfRectAndVoronoiMeshesSkipInactiveCells() throws Exception {
		VtkLoader.load();
		Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		Value[] zs = {new ValueConst(-10), new ValueConst(0)};
		Point2d[] sites = {new Point2d(5, 5), new Point2d(15, 5), new Point2d(25, 5), new Point2d(35, 5)};
		// Each case gives a mesh, a Voronoi export mode and the expected cell count. One cell per
		// active cell gives 3, and four wedges per four-sided cell give 4 x 3 = 12.
		Object[][] cases = {
				{new MeshRect(new double[] {0, 10, 20, 30, 40}, new double[] {0, 10}, zs), VoronoiExportMode.POLYHEDRON, 3},
				{new MeshVoronoi(new Rectangle2D.Double(0, 0, 40, 10), sites, zs), VoronoiExportMode.POLYHEDRON, 3},
				// each 4-sided cell is 4 wedges about its node
				{new MeshVoronoi(new Rectangle2D.Double(0, 0, 40, 10), sites, zs), VoronoiExportMode.WEDGES, 12}};
		for (Object[] c : cases) {
			IMesh mesh = (IMesh) c[0];
			VoronoiExportMode mode = (VoronoiExportMode) c[1];
			String what = mesh.getClass().getSimpleName() + " " + mode;
			// Overwrites the same CSV files for each case.
			Data3D data = results(mesh);

			File sf = dir.resolve("s.vtu").toFile();
			VtuExportUtil.writeVtu(sf, data, 0, mode);
			vtkUnstructuredGrid g = read(sf);
			assertEquals((int) c[2], g.GetNumberOfCells(), what);
			vtkDataArray ids = g.GetCellData().GetArray("CellId");
			assertEquals(-1, tupleOf(ids, 3), what + ": the inactive cell is left out");
			assertNotNull(g.GetCellData().GetArray("Volume"), what);
			assertEquals(101.0, g.GetCellData().GetArray("P").GetTuple1(tupleOf(ids, 1)), what);

			File vf = dir.resolve("v.vtu").toFile();
			VtuExportUtil.writeVtuVectors(vf, data, 0, false, -1, 1.0, 3.0, Double.NaN, Double.NaN, false, mode);
			g = read(vf);
			// Vectors are written as points, so CellId sits in the point data here.
			ids = g.GetPointData().GetArray("CellId");
			assertEquals(-1, tupleOf(ids, 3), what);
			// cell 1 lies between the 0-1 and 1-2 connections: the average of 2 and 4 over their
			// 10 m x 10 m area, pointing from ELEM2 to ELEM1 (-x) as TOUGH signs a positive flow
			double[] v = g.GetPointData().GetArray("FLOF_per_m2").GetTuple3(tupleOf(ids, 1));
			// (2 + 4) / 2 = 3 over 100 m² gives 0.03, pointing in -x.
			assertArrayEquals(new double[] {-0.03, 0, 0}, v, 1e-12, what);
			assertNotNull(g.GetPointData().GetArray("FLOF_per_m2_Magnitude"), what);
			// the chosen vector's range with clamp: cell 1 (0.03) lies past it and gets no glyph
			VtuExportUtil.writeVtuVectors(vf, data, 0, false, 0, 1.0, 3.0, 0, 0.01, true, mode);
			g = read(vf);
			ids = g.GetPointData().GetArray("CellId");
			// A clamped vector outside the range is written as zero.
			assertArrayEquals(new double[] {0, 0, 0}, g.GetPointData().GetArray("FLOF_per_m2_DisplayVector").GetTuple3(tupleOf(ids, 1)), 0, what);
		}
	}
}
