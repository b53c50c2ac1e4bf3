/*
 * Writes small CSV result files into a temp directory, reads them back with ToughResults against a
 * rectangular or Voronoi mesh, and checks what the results-view classes build from them. The
 * results() helper sets the mesh on the shared document and writes an ELEME file of cell
 * pressures, plus a CONNE file of flows when asked. Each test then passes the returned Data3D to
 * ResultsGrid, and from there to isosurface, slice or vector objects, whose VTK output is pulled
 * through out(). The application is created once before all tests, because results() reaches the
 * document through ObvaLio.document().
 */
package obvalio.gui.resultsview.data;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioOptions;
import obvalio.gui.ToughDoc;
import obvalio.gui.modelview.util.ScalarProps;
import obvalio.gui.modelview.util.VtkLoader;
import obvalio.gui.resultsview.displays.VtpPathlineDisp;
import obvalio.mesh.ElemEncoder;
import obvalio.mesh.IMesh;
import obvalio.mesh.MeshRect;
import obvalio.mesh.MeshVoronoi;
import obvalio.results.Data3D;
import obvalio.results.IFluxData3D;
import obvalio.results.ToughResults;
import obvalio.value.Value;
import obvalio.value.ValueConst;
import thunderheadeng.geometry.Plane3d;
import vtk.vtkAlgorithmOutput;
import vtk.vtkPolyData;
import vtk.vtkUnstructuredGrid;

class ResultsDataTest {
	@TempDir
	Path dir;

	/**
	 * A single layer from z = -10 to 0, shared by every mesh here, so each cell is 10 m thick and
	 * its centre lies at z = -5.
	 */
	private static final Value[] ZS = { new ValueConst(-10), new ValueConst(0) };

	@BeforeAll
	static void app() throws Exception {
		// VTK's native libraries must be loaded before any vtk object is made; the window is built
		// on the event thread, and results() later finds it through ObvaLio.document().
		VtkLoader.load();
		Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
	}

	/** P = 100, 200, 300, ... in cells 0, 1, 2, ...; with flows 0-1 and 1-2 when conne is set. */
	private Data3D results(IMesh mesh, boolean conne) throws Exception {
		// The cast holds only because app() opens the program with the TOUGH options.
		ToughDoc doc = (ToughDoc) ObvaLio.document();
		doc.setMesh(mesh);
		ElemEncoder n = mesh.getEncoder();
		// Header row, then one row per cell: the zero-padded element name, index i + 1 and P = 100
		// * (i + 1), so cell 2 gets P 300.
		StringBuilder e = new StringBuilder("\"TIME\",\"ELEM\",\"INDEX\",\"P\"\n");
		for (int i = 0; i < mesh.getCellCount(); i++)
			e.append("0.0,\"").append(n.encodeWithZeros(i)).append("\", ").append(i + 1).append(", ").append(100 * (i + 1)).append('\n');
		Files.writeString(dir.resolve(ToughResults.ELEME), e);
		// Within one test, results() is called more than once on the same directory, so a flow
		// file from an earlier call would otherwise still be read when conne is false.
		Files.deleteIfExists(dir.resolve(ToughResults.CONNE));
		if (conne)
			Files.writeString(dir.resolve(ToughResults.CONNE), "\"TIME\",\"ELEM1\",\"ELEM2\",\"INDEX\",\"FLOF\"\n"
					+ "0.0,\"" + n.encodeWithZeros(0) + "\",\"" + n.encodeWithZeros(1) + "\", 1, 2.0\n"
					+ "0.0,\"" + n.encodeWithZeros(1) + "\",\"" + n.encodeWithZeros(2) + "\", 2, 4.0\n");
		// The model path lies in dir, the folder that holds the CSV files just written.
		return ToughResults.read(doc, dir.resolve("model.obv").toString(), mesh);
	}

	private static vtkPolyData out(vtkAlgorithmOutput port) {
		// The producer is updated first so that its output reflects the current inputs before it
		// is read.
		port.GetProducer().Update();
		return (vtkPolyData) port.GetProducer().GetOutputDataObject(0);
	}

	@Test
	void gridIsosurfacesAndSlicesOfACellVariable() throws Exception {
		// Three 10 m columns along x and one along y in one layer give 3 cells and 4 x 2 x 2 = 16
		// points.
		Data3D data = results(new MeshRect(new double[] { 0, 10, 20, 30 }, new double[] { 0, 10 }, ZS), false);
		ResultsGrid grid = new ResultsGrid(data.getMesh(), data);
		grid.setData(0, 0);
		vtkUnstructuredGrid g = grid.getGridData();
		assertEquals(3, g.GetNumberOfCells());
		assertEquals(16, g.GetNumberOfPoints());
		assertEquals(200, g.GetCellData().GetScalars().GetTuple1(1));
		// The bounds are the lowest and highest cell values, 100 and 300.
		assertArrayEquals(new double[] { 100, 300 }, grid.getDataBounds());
		// a point's value is its cells' mean: those at x = 10 lie between P 100 and 200
		for (int p = 0; p < g.GetNumberOfPoints(); p++)
			if (g.GetPoint(p)[0] == 10)
				assertEquals(150, g.GetPointData().GetScalars().GetTuple1(p));

		ScalarProps props = new ScalarProps(true);
		props.setDataBounds(100, 300);
		Isosurf iso = new Isosurf(props);
		iso.setGridData(g);
		// the default auto count, 6 values inside the range
		assertEquals(6, ((Isosurf.ContourRange) iso.getContours()).count);
		// A range of one contour puts its single value at 200, the middle of 100..300.
		iso.setContours(new Isosurf.ContourRange(1));
		double[] b = out(iso.getOutputPort()).GetBounds();
		assertEquals(15, b[0], 1e-9, "200 lies halfway between the points at x = 10 (150) and 20 (250)");
		assertEquals(15, b[1], 1e-9);
		// Point values run 100, 150, 250 and 300 at x = 0, 10, 20 and 30. The value 120 falls
		// between x = 0 and 10 at 0 + 10 * 20/50 = 4, and 280 falls between x = 20 and 30 at 20 +
		// 10 * 30/50 = 26.
		Set<Double> vals = new LinkedHashSet<>(List.of(120.0, 280.0));
		iso.setContours(new Isosurf.ContourList(vals));
		b = out(iso.getOutputPort()).GetBounds();
		assertEquals(4, b[0], 1e-9);
		assertEquals(26, b[1], 1e-9);

		SlicePlane slice = new SlicePlane(props, new VectorProps());
		slice.setGridData(g, null);
		// The plane x - 50 = 0 lies past the grid's x range of 0..30.
		slice.config(new Plane3d(1, 0, 0, -50), true, false);
		assertEquals(0, out(slice.getScalarSource()).GetNumberOfPoints(), "x = 50 misses the grid");
		// x = 25 cuts through cell 2, which spans x = 20..30.
		slice.setPlane(new Plane3d(1, 0, 0, -25));
		// In cell mode the cut takes the cut cell's own value, 300, rather than values
		// interpolated from the points.
		slice.setScalarMode(SlicePlane.ScalarMode.CELL);
		vtkPolyData cut = out(slice.getScalarSource());
		assertTrue(cut.GetNumberOfPolys() > 0);
		assertEquals(300, cut.GetCellData().GetScalars().GetTuple1(0), "the cut of cell 2 has its value");
		// a saved slice loaded with other properties draws with those
		ScalarProps other = new ScalarProps(true);
		VectorProps otherVectors = new VectorProps();
		slice.loadAttributeSet(slice.saveAttributeSet(), other, otherVectors);
		assertSame(other, slice.getScalarProps());
		assertSame(otherVectors, slice.getVectorProps());
	}

	@Test
	void vectorsPerCellAndPerConnection() throws Exception {
		Point2d[] sites = { new Point2d(5, 5), new Point2d(15, 5), new Point2d(25, 5), new Point2d(35, 5) };
		// Four 10 m cells along x. The Voronoi sites sit at the rectangle's cell centres, so both
		// meshes have the same cells and the same expected numbers.
		IMesh[] meshes = { new MeshRect(new double[] { 0, 10, 20, 30, 40 }, new double[] { 0, 10 }, ZS),
				new MeshVoronoi(new Rectangle2D.Double(0, 0, 40, 10), sites, ZS) };
		for (IMesh mesh : meshes) {
			String what = mesh.getClass().getSimpleName();
			Data3D data = results(mesh, true);
			ResultsGrid grid = new ResultsGrid(mesh, data);
			grid.setData(0, 0);
			Vectors vec = new Vectors(new VectorProps());
			vec.setResultsGrid(grid);
			// Rectangular meshes take their cell vectors from updateRectVectors and getData; the
			// Voronoi mesh uses updateVoronoiCellVectors instead.
			if (mesh instanceof MeshRect) {
				vec.updateRectVectors(0, 0);
				vtkUnstructuredGrid g = (vtkUnstructuredGrid) vec.getData();
				assertEquals(4, g.GetCellData().GetVectors().GetNumberOfTuples(), what);
				// Cell 1 has flow on both of its sides, so its scalar is positive.
				assertTrue(g.GetCellData().GetScalars().GetTuple1(1) > 0, what);
				assertEquals(0, g.GetCellData().GetScalars().GetTuple1(3), what + ": cell 3 has no connection");
			} else {
				vec.updateVoronoiCellVectors(0, 0);
			}
			// cell 3 has no connection and gets no vector
			vtkPolyData cells = vec.getCellCenteredSlicePolyData();
			// Cell 1 gets the mean of its two flows, (2 + 4) / 2 = 3, over a 10 m x 10 m face of
			// 100 m², which gives 0.03.
			assertEquals(0.03, cells.GetPointData().GetArray("Flux").GetTuple1(1), 1e-12, what);
			List<String> rows = new ArrayList<>();
			vec.appendCurrentVoronoiPolyDataToRows(0, rows);
			assertEquals(3, rows.size(), what);
			// The row for cell 1 starts with its centre, x 15, y 5, z -5, followed by values of
			// +0.03 and -0.03.
			assertTrue(rows.get(1).matches("\\s*15\\.0+,\\s*5\\.0+,\\s*-5\\.0+,\\s*3\\.0+E-02,\\s*-3\\.0+E-02,.*"), rows.get(1));
		}
		// on the Voronoi mesh, one vector a connection at its shared face
		Vectors vec = new Vectors(new VectorProps());
		ResultsGrid grid = new ResultsGrid(meshes[1], results(meshes[1], true));
		vec.setResultsGrid(grid);
		// One vector per connection gives two points; the first sits at x = 10, the face shared by
		// cells 0 and 1.
		vec.updateVoronoiConnVectors(0, 0);
		vtkPolyData conns = vec.getConnPolyData();
		assertEquals(2, conns.GetNumberOfPoints());
		assertEquals(10, conns.GetPoint(0)[0], 1e-9);

		// a second flux variable, ten times the first, has vectors of its own
		ElemEncoder n = meshes[0].getEncoder();
		// This call sets the mesh, rewrites ELEME and removes CONNE. The CONNE written next has
		// one connection, 0-1, with FLOG = 20 = 10 x FLOF.
		results(meshes[0], false);
		Files.writeString(dir.resolve(ToughResults.CONNE), "\"TIME\",\"ELEM1\",\"ELEM2\",\"INDEX\",\"FLOF\",\"FLOG\"\n"
				+ "0.0,\"" + n.encodeWithZeros(0) + "\",\"" + n.encodeWithZeros(1) + "\", 1, 2.0, 20.0\n");
		IFluxData3D two = (IFluxData3D) ToughResults.read((ToughDoc) ObvaLio.document(), dir.resolve("model.obv").toString(), meshes[0]);
		int[] ix = two.getFluxVarIndices();
		assertEquals(2, ix.length);
		assertEquals(10 * two.getFluxVector(1, 0, ix[0]).x, two.getFluxVector(1, 0, ix[1]).x, 1e-12);
		assertEquals(10 * two.getFluxConnectionVector(0, 0, ix[0]).x, two.getFluxConnectionVector(0, 0, ix[1]).x, 1e-12);
		// This assert rules out the ten-times comparison passing only because both values are 0.
		assertNotEquals(0, two.getFluxVector(1, 0, ix[1]).x);
	}

	/**
	 * Writes an ASCII VTK XML PolyData file of three points joined by one polyline; pointData is
	 * inserted as given.
	 */
	private File vtp(String name, String pointData) throws IOException {
		Path f = dir.resolve(name);
		Files.writeString(f, "<?xml version=\"1.0\"?>\n<VTKFile type=\"PolyData\" version=\"0.1\">\n<PolyData>\n"
				+ "<Piece NumberOfPoints=\"3\" NumberOfLines=\"1\">\n<PointData>" + pointData + "</PointData>\n"
				+ "<Points><DataArray type=\"Float64\" NumberOfComponents=\"3\" format=\"ascii\">0 0 0 1 0 0 2 1 0</DataArray></Points>\n"
				+ "<Lines><DataArray type=\"Int64\" Name=\"connectivity\" format=\"ascii\">0 1 2</DataArray>\n"
				+ "<DataArray type=\"Int64\" Name=\"offsets\" format=\"ascii\">3</DataArray></Lines>\n"
				+ "</Piece>\n</PolyData>\n</VTKFile>\n");
		return f.toFile();
	}

	@Test
	void vtpPathlinesLoadOrReportWhatIsMissing() throws Exception {
		VtpPathlineDisp disp = new VtpPathlineDisp();
		// The velocity tuples (1,0,0), (3,4,0) and (0,0,2) have magnitudes 1, 5 and 2, so the
		// colour table spans 1..5.
		disp.load(vtp("ok.vtp", "<DataArray type=\"Float64\" Name=\"velocity\" NumberOfComponents=\"3\" format=\"ascii\">"
				+ "1 0 0 3 4 0 0 0 2</DataArray>"));
		assertTrue(disp.hasData());
		assertArrayEquals(new double[] { 1, 5 }, disp.getPathlineColorTable().getVtkTable().GetTableRange(), 1e-9);

		// A VTKFile of another type, which the reader must reject with a message.
		Files.writeString(dir.resolve("bad.vtp"), "<VTKFile type=\"UnstructuredGrid\"/>");
		IOException e = assertThrows(IOException.class, () -> AsciiVtpPolyDataReader.read(dir.resolve("bad.vtp").toFile()));
		assertTrue(e.getMessage().contains("not a VTK PolyData"), e.getMessage());
	}
}
