/*
 * Drives the 3D Results window from start to end. Each test puts a mesh in the document, saves the
 * model into a temporary folder, writes the element and, when asked, connection CSV output beside
 * it, then opens the window through the Results action and reaches its view through a private
 * field. The view is checked by rendering its scene into a renderer that only records polygon
 * colours and points, so counts, colour sets and spans stand in for what is visible. Modal dialogs
 * are answered by handlers registered before the call that opens them, nested where one dialog
 * leads to another, and every window is closed after each test.
 */
package obvalio.gui.resultsview;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.gui.CellResultsFrame2;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioOptions;
import obvalio.gui.ToughDoc;
import obvalio.gui.modelview.LegendView;
import obvalio.gui.modelview.util.VtkLoader;
import obvalio.gui.resultsview.data.SlicePlane;
import obvalio.gui.resultsview.displays.ColorblockPlotDisp;
import obvalio.mesh.ElemEncoder;
import obvalio.mesh.IMesh;
import obvalio.mesh.MeshRect;
import obvalio.mesh.MeshVoronoi;
import obvalio.results.ToughResults;
import obvalio.value.Value;
import obvalio.value.ValueConst;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.scene3d.nativebuffered.FlatRenderer;
import vtk.vtkDataSet;
import vtk.vtkGlyph3D;
import vtk.vtkPolyData;

/** The 3D Results window opened from the TOUGH Results menu on CSV output the test writes. */
class ResultsViewTest {
	/**
	 * A fresh folder per test holds model.obv and the CSV output, so no test sees another's files.
	 */
	@TempDir
	Path dir;

	/**
	 * Every mesh here has one layer from z -10 to 0, 10 deep.
	 */
	private static final Value[] ZS = { new ValueConst(-10), new ValueConst(0) };
	private ObvaLio app;

	@BeforeEach
	void start() throws Exception {
		// The VTK libraries are loaded before the application, ahead of any results window that
		// uses vtk classes.
		VtkLoader.load();
		app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
	}

	@AfterEach
	void end() throws Exception {
		// A showing results frame is first sent WINDOW_CLOSING so its close handling runs (the
		// settings test relies on this storing the view's settings); then every window, dialogs
		// included, is disposed so the next test starts with none.
		Gui.edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof ResultsFrame && w.isShowing()) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				w.dispose();
			}
			return null;
		});
	}

	private static MeshRect rect() {
		// x nodes every 10 from 0 to 40 give four cells 10 wide in one row, the four cells
		// output() writes per time.
		return new MeshRect(new double[] { 0, 10, 20, 30, 40 }, new double[] { 0, 10 }, ZS);
	}

	/** The mesh in the document, the model saved as dir/model.obv. */
	private void save(IMesh mesh) throws Exception {
		((ToughDoc) app.getDocument()).setMesh(mesh);
		// The model is named dir/model.obv, and its results are then found in dir, where output()
		// writes them.
		app.getFilenameManager().setFilename("sim", dir.resolve("model.obv").toString());
		assertTrue(Gui.edt(app::save));
	}

	/**
	 * The CSV output at times 0 and 10: the first variable 100 (cell + 1) + time, the others 20 + cell
	 * + time; with conne, flows 0-1 and 1-2 (cell 3 has no connection).
	 */
	private void output(IMesh mesh, boolean conne, String... vars) throws Exception {
		// Element names come from the mesh's own encoder, so each one matches a cell the mesh can
		// look up.
		ElemEncoder n = mesh.getEncoder();
		StringBuilder e = new StringBuilder("\"TIME\",\"ELEM\",\"INDEX\"");
		for (String v : vars) e.append(",\"").append(v).append('"');
		StringBuilder c = new StringBuilder("\"TIME\",\"ELEM1\",\"ELEM2\",\"INDEX\",\"FLOF\"\n");
		for (int t = 0; t <= 10; t += 10) {
			for (int i = 0; i < 4; i++) {
				// Example: at time 10, cell 2 gets INDEX 3, 100*3+10 = 310 for the first variable
				// and 20+2+10 = 32 for each other one.
				e.append("\n").append(t).append(".0,\"").append(n.encodeWithZeros(i)).append("\", ").append(i + 1);
				for (int v = 0; v < vars.length; v++) e.append(", ").append(v == 0 ? 100 * (i + 1) + t : 20 + i + t);
			}
			// Only connections 0-1 and 1-2 are written, with flows 2.0 and 4.0, so cell 3 has
			// none.
			for (int i = 0; i < 2; i++)
				c.append(t).append(".0,\"").append(n.encodeWithZeros(i)).append("\",\"").append(n.encodeWithZeros(i + 1)).append("\", ")
						.append(i + 1).append(", ").append(2.0 * (i + 1)).append('\n');
		}
		Files.writeString(dir.resolve(ToughResults.ELEME), e.append('\n'));
		// The old connection file is deleted first, so a call with conne false never leaves flows
		// from an earlier call.
		Files.deleteIfExists(dir.resolve(ToughResults.CONNE));
		if (conne) Files.writeString(dir.resolve(ToughResults.CONNE), c);
	}

	/** Results > 3D Results; the view of the window it opens, or null with the error reported in said. */
	private ResultsView open(List<String> said) throws Exception {
		// The handler must be in place before the action, since the error message is modal;
		// callers pass null only where the window is expected to open.
		if (said != null) Gui.onDialog(d -> {
			said.add(String.valueOf(Gui.find(d, JOptionPane.class).getMessage()));
			Gui.button(d, "OK").doClick();
		});
		Gui.edt(() -> {
			obvalio.gui.Actions.RESULTS_3D.actionPerformed(null);
			return null;
		});
		// The view is read from the frame's private d_view field; null means no results frame is
		// showing.
		return Gui.edt(() -> frame() == null ? null : (ResultsView) field(frame(), "d_view"));
	}

	private static ResultsFrame frame() {
		// Returns the first showing results frame; hidden or disposed ones are skipped.
		for (Frame f : Frame.getFrames())
			if (f instanceof ResultsFrame && f.isShowing()) return (ResultsFrame) f;
		return null;
	}

	private static EditSlicePlaneDlg slices() {
		for (Window w : Window.getWindows())
			if (w instanceof EditSlicePlaneDlg && w.isShowing()) return (EditSlicePlaneDlg) w;
		return null;
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The colours of the polygons the view's scene draws; their points go to pts when given. */
	private static List<Color> drawn(ResultsView v, List<Point3d> pts) throws Exception {
		List<Color> out = new ArrayList<>();
		Gui.edt(() -> {
			// Polygons are recorded and lines are ignored, so every count, colour set and span
			// here reflects filled geometry only.
			v.getCore().getMainScene().render(new FlatRenderer() {
				public void polygon(Point3d[][] loops, Color c, int offset) {
					out.add(c);
					// Points of every loop of a polygon are kept, holes included.
					if (pts != null) for (Point3d[] l : loops) pts.addAll(List.of(l));
				}

				public void line(Point3d a, Point3d b, Color c, int width, int stipple, int offset) {
				}
			});
			return null;
		});
		return out;
	}

	private static int polys(ResultsView v) throws Exception {
		return drawn(v, null).size();
	}

	private static int colours(ResultsView v) throws Exception {
		// One distinct colour means everything drawn shares a solid colour.
		return new HashSet<>(drawn(v, null)).size();
	}

	/** How far the drawn polygons reach along x (axis 0) or z (2). */
	private static double span(ResultsView v, int axis) throws Exception {
		List<Point3d> p = new ArrayList<>();
		drawn(v, p);
		// Any axis other than 0 is read as z; with no polygons the statistics give negative
		// infinity.
		DoubleSummaryStatistics s = p.stream().mapToDouble(q -> axis == 0 ? q.x : q.z).summaryStatistics();
		return s.getMax() - s.getMin();
	}

	/** Runs the action on the event thread (a modal dialog answered beforehand with Gui.onDialog). */
	private static void run(javax.swing.Action a) throws Exception {
		Gui.edt(() -> {
			a.actionPerformed(null);
			return null;
		});
	}

	private static List<guiDoubleField> fields(java.awt.Container c) {
		List<guiDoubleField> f = new ArrayList<>();
		// Fields keep the order Gui.all lists them in, which is why tests pick them by position.
		for (java.awt.Component x : Gui.all(c)) if (x instanceof guiDoubleField) f.add((guiDoubleField) x);
		return f;
	}

	/** Moves the frame's first slider of the type to value, as a user letting go of the knob. */
	private static void slide(Class<? extends JSlider> type, int value) throws Exception {
		Gui.edt(() -> {
			// Only the first slider of that type found in the frame is set.
			Gui.find(frame(), type).setValue(value);
			return null;
		});
	}

	private static void closeFrame() throws Exception {
		Gui.edt(() -> {
			// WINDOW_CLOSING is sent rather than calling dispose, so the frame's close handling
			// runs as when the user closes it.
			frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}

	private static void click(String text) throws Exception {
		Gui.edt(() -> {
			Gui.button(frame(), text).doClick();
			return null;
		});
	}

	private static void select(Class<?> type, int ix) throws Exception {
		Gui.edt(() -> {
			Object c = Gui.find(frame(), type);
			// Any type other than a list is cast to a combo box, so another component type throws
			// ClassCastException.
			if (c instanceof JList) ((JList<?>) c).setSelectedIndex(ix);
			else ((JComboBox<?>) c).setSelectedIndex(ix);
			return null;
		});
	}

	/** Runs body on the event thread with a file chooser answered by f (and the filter of its extension). */
	private static void export(File f, Runnable body) throws Exception {
		Gui.onDialog(d -> {
			JFileChooser fc = Gui.find(d, JFileChooser.class);
			// A filter whose extension ends the file's name is chosen, so cells.tsv selects the
			// tsv filter and gets tab-separated output; with no match the chooser keeps its
			// current filter.
			for (FileFilter ff : fc.getChoosableFileFilters())
				if (ff instanceof ExampleFileFilter && f.getName().endsWith("." + ((ExampleFileFilter) ff).getExtension()))
					fc.setFileFilter(ff);
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		Gui.edt(() -> {
			body.run();
			return null;
		});
	}

	/** Runs body with its file chooser answered by f; the titles of the messages it shows, each closed with OK. */
	private static List<String> titles(File f, Runnable body) throws Exception {
		List<String> said = new ArrayList<>();
		Gui.onDialog(d -> {
			JFileChooser fc = Gui.find(d, JFileChooser.class);
			fc.setSelectedFile(f);
			// The message handler is registered before approveSelection, so the message a failed
			// write shows is answered and its title recorded.
			Gui.onDialog(m -> {
				said.add(m.getTitle());
				Gui.button(m, "OK").doClick();
			});
			fc.approveSelection();
		});
		Gui.edt(() -> {
			body.run();
			return null;
		});
		return said;
	}

	@Test
	void opensFromTheMenuAndFollowsTimeAndVariable() throws Exception {
		MeshRect mesh = rect();
		((ToughDoc) app.getDocument()).setMesh(mesh);
		List<String> said = new ArrayList<>();
		// Unsaved, the action reports that the model must be saved; once saved, it names the
		// missing element file; each message lands in said in turn.
		assertNull(open(said), "a model not yet saved");
		save(mesh);
		assertNull(open(said), "no OUTPUT_ELEME.csv");
		assertTrue(said.get(0).contains("Save the model"), said.get(0));
		assertTrue(said.get(1).contains(ToughResults.ELEME), said.get(1));
		// One row naming an element the mesh lacks; the error must point at the file and its
		// second line.
		Files.writeString(dir.resolve(ToughResults.ELEME), "\"TIME\",\"ELEM\",\"INDEX\",\"P\"\n0.0,\"00099\", 1, 5\n");
		assertNull(open(said), "an element the mesh lacks");
		assertTrue(said.get(2).endsWith(ToughResults.ELEME + ":2: unknown element \"00099\""), said.get(2));

		output(mesh, true, "P", "T");
		ResultsView v = open(null);
		assertEquals("3D Results", frame().getTitle());
		assertEquals("P", field(v.getLegendPanel(), "d_title"));
		// At step 0 the first variable spans 100*1 to 100*4, 100 to 400.
		assertArrayEquals(new double[] { 100, 400 }, v.getResultsGrid().getDataBounds());
		select(JList.class, 1);
		assertEquals(1, v.getTimeStep());
		// Step 1 adds its time, 10, to every value.
		assertArrayEquals(new double[] { 110, 410 }, v.getResultsGrid().getDataBounds());
		select(guiComboBox.class, 1);
		assertEquals(1, v.getVarIndex());
		assertEquals("T", field(v.getLegendPanel(), "d_title"));
		// T at time 10 runs 20+0+10 = 30 to 20+3+10 = 33; the time step chosen before is kept when
		// the variable changes.
		assertArrayEquals(new double[] { 30, 33 }, v.getResultsGrid().getDataBounds());
		// the flux check reaches the vector actions; the cell toolbar exists
		assertTrue(v.getActions().getShowVectors().isEnabled());
		// The vector actions are enabled because this output includes the connection file.
		assertTrue(v.getActions().getExportVtuVectors().isEnabled());
		assertNotNull(v.getActions().getCellToolbar());

		// vectors alone: Vector Properties (one colour, scale 2), then the scale, size range and sampler
		click("Show Isosurfaces (Scalar)");
		click("Show Vectors");
		int arrows = polys(v);
		double len = span(v, 0);
		assertTrue(arrows > 0 && colours(v) > 1, "coloured by magnitude");
		// The dialog switches to one solid colour and sets its third double field to 2, the vector
		// scale.
		Gui.onDialog(d -> {
			Gui.button(d, "Solid Color:").doClick();
			fields(d).get(2).setText("2");
			Gui.button(d, "OK").doClick();
		});
		run(v.getActions().getEditVectors());
		assertEquals(1, colours(v));
		double twice = span(v, 0);
		assertTrue(twice > len, twice + " after " + len);
		// The scale slider shows the scale times 100: scale 2 gives 200, and sliding to 300 gives
		// scale 3 and longer arrows.
		assertEquals(200, Gui.edt(() -> Gui.find(frame(), VectorScale.VectorSizeSlider.class).getValue()), "the scale slider follows");
		slide(VectorScale.VectorSizeSlider.class, 300);
		double thrice = span(v, 0);
		assertTrue(thrice > twice);
		slide(VectorMagnitude.VectorSlider.class, 100);
		assertTrue(span(v, 0) > thrice, "a wider size range, a longer longest arrow");
		// The sampler at 1 must draw fewer arrows than the default.
		slide(VectorSampler.VectorSamplerSlider.class, 1);
		assertTrue(polys(v) < arrows);
	}

	@Test
	void isosurfacesColourblockAndSlicesShowAndHide() throws Exception {
		MeshRect mesh = rect();
		save(mesh);
		output(mesh, false, "P");
		ResultsView v = open(null);
		// The count with the default isosurfaces is the reference for the one- and two-value cases
		// below.
		int six = polys(v);
		assertTrue(six > 0, "isosurfaces are shown at first");
		Gui.edt(() -> {
			Gui.find(frame(), JSpinner.class).setValue(1);
			return null;
		});
		int one = polys(v);
		assertTrue(one > 0 && one < six, one + " of " + six);
		// Custom mode is selected, then its list dialog is opened through the panel's private
		// d_customCtrBtn button.
		click("Custom:");
		Gui.onDialog(d -> {
			Gui.button(d, "Add Row").doClick();
			Gui.button(d, "Add Row").doClick();
			// 150 and 250 lie inside P's 100 to 400 at step 0, so both surfaces exist: more than
			// one value draws, fewer than the default.
			Gui.find(d, JTable.class).setValueAt(150.0, 0, 0);
			Gui.find(d, JTable.class).setValueAt(250.0, 1, 0);
			Gui.button(d, "OK").doClick();
		});
		Gui.edt(() -> {
			((javax.swing.AbstractButton) field(v.getControlPanel(), "d_customCtrBtn")).doClick();
			return null;
		});
		int two = polys(v);
		assertTrue(two > one && two < six, two + " for 2 values");
		click("Show Isosurfaces (Scalar)");
		// With isosurfaces off nothing is left, since the slice has no cut yet.
		assertEquals(0, polys(v), "slices without a cut show nothing");

		click("Show Colorblock Plots");
		assertTrue(polys(v) > 0);
		assertTrue(v.getActions().getCellToolbar().isVisible());
		click("Show Colorblock Plots");
		assertEquals(0, polys(v));

		// The first slice is kept so its scalar mode can be checked after changes made in the
		// dialog and the frame.
		SlicePlane s = v.getSlicePlane(0);
		run(v.getActions().getEditSlicePlanes());
		// The slice dialog is not modal, since run returned while it is open; it is found by
		// slices() and driven directly on the event thread.
		Gui.edt(() -> {
			Gui.button(slices(), "Show Scalars").doClick();
			fields(slices()).get(0).setText("15");
			Gui.button(slices(), "Color by Cell").doClick();
			Gui.button(slices(), "Apply").doClick();
			return null;
		});
		assertTrue(polys(v) > 0);
		assertEquals(SlicePlane.ScalarMode.CELL, s.getScalarMode());
		Gui.edt(() -> {
			Gui.button(slices(), "Smooth Colors").doClick();
			Gui.button(slices(), "OK").doClick();
			return null;
		});
		// Apply leaves the dialog open, OK closes it.
		assertNull(slices());
		assertEquals(SlicePlane.ScalarMode.SMOOTH, s.getScalarMode());
		click("Color Slices by Cell");
		assertEquals(SlicePlane.ScalarMode.CELL, s.getScalarMode());

		// The colour of the first drawn polygon is kept to show that the new scalar range
		// recolours the slice's cell.
		Color was = drawn(v, null).get(0);
		Gui.onDialog(d -> {
			Gui.button(d, "Use data range").doClick();
			fields(d).get(0).setText("150");
			fields(d).get(1).setText("250");
			Gui.find(d, JSpinner.class).setValue(4);
			Gui.button(d, "OK").doClick();
		});
		Gui.edt(() -> {
			v.editScalarProperties();
			return null;
		});
		assertEquals(150, v.getScalarProperties().getMin());
		assertEquals(250, v.getScalarProperties().getMax());
		assertNotEquals(was, drawn(v, null).get(0), "the slice's cell recoloured");
		Gui.edt(() -> {
			// This plane is x - 50 = 0, past the grid's largest x of 40, so the cut finds no
			// cells.
			s.setPlane(new Plane3d(1, 0, 0, -50));
			return null;
		});
		assertEquals(0, polys(v), "x = 50 misses the grid");
	}

	@Test
	void scalarPropertiesRefusesAMinimumThatIsNotANumber() throws Exception {
		MeshRect mesh = rect();
		save(mesh);
		output(mesh, false, "P");
		ResultsView v = open(null);
		List<Object> saw = new ArrayList<>();
		Gui.onDialog(d -> {
			Gui.button(d, "Use data range").doClick();
			// Selecting all and replacing types "abc" as a user would; the refusal and whether the
			// dialog is still open are recorded, and Cancel is pressed only if it is.
			fields(d).get(0).selectAll();
			fields(d).get(0).replaceSelection("abc");
			saw.add(Gui.refusal(d));
			saw.add(d.isShowing());
			if (d.isShowing()) Gui.button(d, "Cancel").doClick();
		});
		Gui.edt(() -> {
			v.editScalarProperties();
			return null;
		});
		assertEquals(List.of("Enter a number: abc", true), saw);
	}

	@Test
	void customIsosurfaceListRefusesAnEmptyRow() throws Exception {
		MeshRect mesh = rect();
		save(mesh);
		output(mesh, false, "P");
		ResultsView v = open(null);
		click("Custom:");
		List<Object> saw = new ArrayList<>();
		Gui.onDialog(d -> {
			// A new empty row is refused with its row number; once 150 is entered, the refusal
			// becomes null.
			Gui.button(d, "Add Row").doClick();
			saw.add(Gui.refusal(d));
			saw.add(d.isShowing());
			Gui.find(d, JTable.class).setValueAt(150.0, 0, 0);
			saw.add(Gui.refusal(d));
			if (d.isShowing()) Gui.button(d, "Cancel").doClick();
		});
		Gui.edt(() -> {
			((javax.swing.AbstractButton) field(v.getControlPanel(), "d_customCtrBtn")).doClick();
			return null;
		});
		assertEquals(java.util.Arrays.asList("Enter a value in row 1", true, null), saw);
		// At step 1 P runs 110 to 410, so 150 still yields a surface.
		select(JList.class, 1);
		assertTrue(polys(v) > 0, "the value entered is shown");
	}

	@Test
	void dataSettingsRestoreAndClosingKeepsTheView() throws Exception {
		MeshRect mesh = rect();
		save(mesh);
		output(mesh, false, "P", "T");
		ResultsView v = open(null);
		// Without connection output the vector actions are disabled.
		assertFalse(v.getActions().getShowVectors().isEnabled(), "no connection output, no vectors");
		select(guiComboBox.class, 1);
		click("Show Colorblock Plots");
		Gui.edt(() -> {
			// Manual range 0 to 1000, then everything is saved in slot 2, whose Load action
			// becomes enabled.
			v.getScalarProperties().setAuto(false);
			v.getScalarProperties().setRange(0, 1000);
			v.getActions().getSaveResultsConfiguration(2).actionPerformed(null);
			return null;
		});
		assertTrue(v.getActions().getLoadResultsConfiguration(2).isEnabled());
		select(guiComboBox.class, 0);
		click("Show Colorblock Plots");
		Gui.edt(() -> {
			v.getActions().getLoadResultsConfiguration(2).actionPerformed(null);
			return null;
		});
		// Loading slot 2 brings back variable T and the colourblock plots after both were changed.
		assertEquals(1, v.getVarIndex());
		assertTrue(v.getCore().isVisible(ColorblockPlotDisp.ColorblockPlotFilter.class));

		closeFrame();
		assertNull(frame());
		// Closing the frame stores the settings as the document attribute RESULTS_results, and a
		// new window reads them back.
		assertTrue(app.getDocument().getGlobalAttributes().isDefined("RESULTS_results"));
		ResultsView again = open(null);
		assertEquals(1, again.getVarIndex());
		assertTrue(again.getCore().isVisible(ColorblockPlotDisp.ColorblockPlotFilter.class));
		closeFrame();

		// other variables than the saved settings: their variable is not applied
		output(mesh, false, "S");
		ResultsView other = open(null);
		assertEquals(0, other.getVarIndex());
		// The saved variable T is missing from this output, so variable 0 is shown and the maximum
		// is the data's own, 100*4 at step 0.
		assertEquals(400, other.getScalarProperties().getMax(), "the data's own range, not the saved one");
		assertEquals("S", field(other.getLegendPanel(), "d_title"));
	}

	@Test
	void exportedDecimalsLoseOnlyARunOfZerosInTheirFraction() {
		// Width 20 may pad the result, hence trim; here the fraction ends at its run of zeros,
		// keeping one zero, while the other two keep all their digits.
		assertEquals("1.230", ResultsView.formatNumber("1.2300000001", 20).trim());
		assertEquals("1000000.5", ResultsView.formatNumber("1000000.5", 20).trim());
		assertEquals("0.0000012", ResultsView.formatNumber("0.0000012", 20).trim());
	}

	@Test
	void exportsWriteTheirFiles() throws Exception {
		MeshRect mesh = rect();
		save(mesh);
		// A unit in parentheses after a space tests how names are written; the TEC header below
		// shows it as P(Pa).
		output(mesh, true, "P (Pa)", "T");
		ResultsView v = open(null);
		File csv = dir.resolve("cells.csv").toFile(), tsv = dir.resolve("cells.tsv").toFile();
		export(csv, v::exportData);
		export(tsv, v::exportData);
		List<String> rows = Files.readAllLines(csv.toPath());
		assertEquals(5, rows.size(), "a header and the 4 cells");
		assertTrue(rows.get(0).contains("\"X\"") && rows.get(0).contains("P"), rows.get(0));
		List<String> tabbed = Files.readAllLines(tsv.toPath());
		// The same column count and the same values once separators are removed show the two
		// formats differ only in separator.
		assertEquals(rows.get(0).split(",").length, tabbed.get(0).split("\t").length, tabbed.get(0));
		assertEquals(rows.get(1).replace(",", ""), tabbed.get(1).replace("\t", ""), "the same values, whole");
		// corners when corners are chosen (clicked twice: it stays chosen): a row per grid point
		File corners = dir.resolve("corners.csv").toFile();
		Gui.onDialog(d -> {
			Gui.button(d, "Interpolated to Cell Corners").doClick();
			Gui.button(d, "Interpolated to Cell Corners").doClick();
			JFileChooser fc = Gui.find(d, JFileChooser.class);
			fc.setSelectedFile(corners);
			fc.approveSelection();
		});
		Gui.edt(() -> {
			v.exportData();
			return null;
		});
		// Corner export gives a header plus one row per grid point: 5 x nodes times 2 y nodes
		// times 2 z levels, 21 rows.
		assertEquals(1 + 5 * 2 * 2, Files.readAllLines(corners.toPath()).size());
		for (String name : new String[] { "s.vtu", "v.vtu", "v.tec" }) {
			File f = dir.resolve(name).toFile();
			// Scalar VTU, vector VTU and TEC vectors must each write a non-empty file.
			export(f, name.equals("s.vtu") ? v::exportVtu : name.equals("v.vtu") ? v::exportVtuVectors : v::outputVectors);
			assertTrue(f.length() > 0, name);
		}
		File tec = dir.resolve("s.tec").toFile();
		export(tec, v::exportTecScalars);
		List<String> t = Files.readAllLines(tec.toPath());
		// Title is the model file name; each time gets a zone of I=4 points, one per cell.
		assertEquals(List.of("Title=\"model.obv\"", " VARIABLES    =  \"P(Pa)\",                     \"T\"",
				" ZONE T=\"0.0 SEC\"  I=4  J=1  K=1 F=Point"), t.subList(0, 3));
		assertEquals(" ZONE T=\"10.0 SEC\"  I=4  J=1  K=1 F=Point", t.get(7));
		// The row after the second zone header is cell 0 at time 10: P 100+10 = 110 and T 20+0+10
		// = 30.
		assertArrayEquals(new String[] { "110", "30" }, t.get(8).trim().split(",\\s*"));
		assertEquals(12, t.size(), "a zone of 4 rows a time");

		// The folder gone does not exist, so the write fails with one titled message.
		assertEquals(List.of("Export TEC Vectors Failed"), titles(dir.resolve("gone/v.tec").toFile(), v::outputVectors));
		// a TEC export that writes nothing is reported as failed
		List<String> said = new ArrayList<>();
		// Three handlers nest: the chooser, then the first message, whose OK leads to a second
		// one, answered by a handler registered before that OK is pressed.
		Gui.onDialog(d -> {
			JFileChooser fc = Gui.find(d, JFileChooser.class);
			fc.setSelectedFile(dir.resolve("gone/x.tec").toFile());
			Gui.onDialog(m -> {
				said.add(m.getTitle());
				Gui.onDialog(m2 -> {
					said.add(m2.getTitle());
					Gui.button(m2, "OK").doClick();
				});
				Gui.button(m, "OK").doClick();
			});
			fc.approveSelection();
		});
		Gui.edt(() -> {
			v.exportTecScalars();
			return null;
		});
		assertEquals(List.of("TEC file(s) NOT created", "Export TEC Scalars Failed"), said);
	}

	/** Each arrow of the slice's glyphs: where it starts and ends along x, from its cut point. */
	private static List<double[]> sliceArrows(SlicePlane s) throws Exception {
		return Gui.edt(() -> {
			// The slice's vector source comes from a glyph filter; Update makes its output current
			// before points are read.
			vtkGlyph3D g = (vtkGlyph3D) s.getVectorSource().GetProducer();
			g.Update();
			vtkDataSet in = (vtkDataSet) g.GetInputDataObject(0, 0);
			vtkPolyData out = g.GetOutput();
			List<double[]> a = new ArrayList<>();
			long m = in.GetNumberOfPoints();
			// Each glyph is taken as an equal block of output points in input order: n is output
			// points over input points, and m of 0 skips the division.
			for (int k = 0, n = m == 0 ? 0 : (int) (out.GetNumberOfPoints() / m); k < m; k++) {
				double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
				for (int j = k * n; j < (k + 1) * n; j++) {
					// x offsets from the arrow's own cut point: an arrow of length L along +x
					// gives {0, L}, along -x {-L, 0}.
					lo = Math.min(lo, out.GetPoint(j)[0] - in.GetPoint(k)[0]);
					hi = Math.max(hi, out.GetPoint(j)[0] - in.GetPoint(k)[0]);
				}
				a.add(new double[] { lo, hi });
			}
			return a;
		});
	}

	@Test
	void sliceVectorsFollowTheFlux() throws Exception {
		Point2d[] sites = { new Point2d(5, 5), new Point2d(15, 5), new Point2d(25, 5), new Point2d(35, 5) };
		// The same check runs on the rectangular mesh and on a Voronoi mesh whose four sites sit
		// at the centres of the same cells.
		for (IMesh mesh : new IMesh[] { rect(), new MeshVoronoi(new Rectangle2D.Double(0, 0, 40, 10), sites, ZS) }) {
			save(mesh);
			output(mesh, false, "P");
			// the same flow through every connection: along +x at time 0, along -x at time 10
			StringBuilder c = new StringBuilder("\"TIME\",\"ELEM1\",\"ELEM2\",\"INDEX\",\"FLOF\"\n");
			for (int t = 0; t <= 10; t += 10)
				for (int i = 0; i < 3; i++)
					c.append(t + ".0,\"" + mesh.getEncoder().encodeWithZeros(i) + "\",\"" + mesh.getEncoder().encodeWithZeros(i + 1)
							+ "\", " + (i + 1) + ", " + (t == 0 ? -3 : 3) + "\n");
			Files.writeString(dir.resolve(ToughResults.CONNE), c);
			ResultsView v = open(null);
			SlicePlane s = v.getSlicePlane(0);
			Gui.edt(() -> {
				// The plane z + 5 = 0 cuts at z -5, halfway through the layer.
				s.config(new Plane3d(0, 0, 1, 5), false, true);
				return null;
			});
			// on the Voronoi mesh, in both of its vector modes
			for (String mode : mesh instanceof MeshVoronoi ? new String[] { "Cell Centered", "Connection Centered" } : new String[1]) {
				if (mode != null) click(mode);
				for (int t = 0; t < 2; t++) {
					select(JList.class, t);
					vtkDataSet main = v.getVectors().getData() instanceof vtkPolyData ? v.getVectors().getData() : v.getVectors().getPolyData();
					// x is the main arrow's x length: the scale times the x part of the first
					// vector; its sign must follow the time step.
					double x = v.getVectorProperties().getScale() * main.GetPointData().GetArray("Vectors").GetComponent(0, 0);
					assertEquals(t == 0, x > 0, "the main arrows reverse");
					List<double[]> a = sliceArrows(s);
					assertFalse(a.isEmpty(), mesh + " " + mode + " at " + t);
					for (double[] ends : a)
						assertArrayEquals(new double[] { Math.min(0, x), Math.max(0, x) }, ends, 1e-6 * Math.abs(x), mesh + " " + mode + " at " + t);
				}
			}
			closeFrame();
		}
	}

	/** Pathlines from 0 to 20 along x; with or without the velocity array. */
	private File vtp(String name, boolean velocity) throws Exception {
		// Three points at x 0, 10 and 20 (y 5, z -5) form one polyline; with velocity it adds x
		// speeds 1, 2, 3 and times 0, 5, 10.
		Path f = dir.resolve(name);
		Files.writeString(f, "<?xml version=\"1.0\"?>\n<VTKFile type=\"PolyData\" version=\"0.1\">\n<PolyData>\n"
				+ "<Piece NumberOfPoints=\"3\" NumberOfLines=\"1\">\n<PointData>"
				+ (velocity ? "<DataArray type=\"Float64\" Name=\"velocity\" NumberOfComponents=\"3\" format=\"ascii\">"
						+ "1 0 0 2 0 0 3 0 0</DataArray><DataArray type=\"Float64\" Name=\"IntegrationTime\" format=\"ascii\">"
						+ "0 5 10</DataArray>" : "")
				+ "</PointData>\n<Points><DataArray type=\"Float64\" NumberOfComponents=\"3\" format=\"ascii\">"
				+ "0 5 -5 10 5 -5 20 5 -5</DataArray></Points>\n"
				+ "<Lines><DataArray type=\"Int64\" Name=\"connectivity\" format=\"ascii\">0 1 2</DataArray>\n"
				+ "<DataArray type=\"Int64\" Name=\"offsets\" format=\"ascii\">3</DataArray></Lines>\n"
				+ "</Piece>\n</PolyData>\n</VTKFile>\n");
		return f.toFile();
	}

	@Test
	void voronoiVectorsPathlinesAndLinePlot() throws Exception {
		Point2d[] sites = { new Point2d(5, 5), new Point2d(15, 5), new Point2d(25, 5), new Point2d(35, 5) };
		MeshVoronoi mesh = new MeshVoronoi(new Rectangle2D.Double(0, 0, 40, 10), sites, ZS);
		save(mesh);
		output(mesh, true, "P");
		ResultsView v = open(null);
		click("Show Isosurfaces (Scalar)");
		click("Cell Centered");
		assertTrue(polys(v) > 0, "vectors are shown at first");
		click("Show Vectors");
		assertEquals(0, polys(v));
		click("Show Vectors");
		assertTrue(polys(v) > 0);
		// Cell-centred slice vectors have three points because cell 3 has no connection.
		assertEquals(3, v.getVectors().getCellCenteredSlicePolyData().GetNumberOfPoints(), "cell 3 has no connection");
		click("Connection Centered");
		assertTrue(v.getControlPanel().isConnectionCenteredSelected());
		assertTrue(polys(v) > 0);
		// View > Single Vector and the toggle change the mode, and the panel shows it
		run(v.getActions().getVoronoiVectorModeSingle());
		assertTrue(v.isSingleVectorPerCell());
		assertTrue(v.getControlPanel().isCellCenteredSelected());
		Gui.edt(() -> {
			v.toggleSingleVectorMode();
			return null;
		});
		assertFalse(v.isSingleVectorPerCell());
		assertTrue(v.getControlPanel().isConnectionCenteredSelected());
		File vv = dir.resolve("v.vtu").toFile(), vt = dir.resolve("v.tec").toFile();
		// The export first asks for a format; the file is queued inside that handler, so the
		// chooser that follows picks it up.
		Gui.onDialog(d -> {
			Gui.chooseLater(vv);
			Gui.button(d, "ParaView - Polyhedron Mesh").doClick();
		});
		Gui.edt(() -> {
			v.exportVtuVectors();
			return null;
		});
		Gui.onDialog(d -> {
			Gui.find(d, JFileChooser.class).setSelectedFile(vt);
			// OK is queued for the message shown after the TEC vectors are written.
			Gui.clickLater("OK");
			Gui.find(d, JFileChooser.class).approveSelection();
		});
		Gui.edt(() -> {
			v.outputVectors();
			return null;
		});
		assertTrue(vv.length() > 0 && vt.length() > 0);
		assertEquals(List.of("Export TEC Vectors Failed"), titles(dir.resolve("gone/v.tec").toFile(), v::outputVectors));
		click("Show Vectors");
		int before = polys(v);

		// pathlines by velocity, by time, in one colour; thicker
		Actions a = v.getActions();
		export(vtp("ok.vtp", true), () -> a.getImportVtpPathlines().actionPerformed(null));
		assertTrue(polys(v) > before);
		// a file whose line gives no tubes is reported and leaves the pathlines drawn
		int tubes = polys(v);
		File flat = vtp("flat.vtp", true);
		// All three points moved to x 5 give a line of zero length; the import reports an error
		// and the tubes drawn before stay.
		Files.writeString(flat.toPath(), Files.readString(flat.toPath()).replace("0 5 -5 10 5 -5 20 5 -5", "5 5 -5 5 5 -5 5 5 -5"));
		assertEquals(List.of("VTP Import Error"), titles(flat, () -> a.getImportVtpPathlines().actionPerformed(null)));
		assertEquals(tubes, polys(v));
		LegendView legend = (LegendView) field(v, "d_pathlineLegendPanel");
		assertEquals("Velocity Magnitude", field(legend, "d_title"));
		assertTrue(colours(v) > 1);
		click("Time");
		assertEquals("Integration Time", field(legend, "d_title"));
		click("Constant Color");
		assertEquals("", field(legend, "d_title"), "no pathline legend");
		assertEquals(1, colours(v));
		double thin = span(v, 2);
		// Every plain JSlider, none of the MappedSliders, goes to 300, which must thicken the
		// tubes' reach along z.
		Gui.edt(() -> {
			for (java.awt.Component c : Gui.all(frame()))
				if (c instanceof JSlider && !(c instanceof MappedSlider)) ((JSlider) c).setValue(300);
			return null;
		});
		assertTrue(span(v, 2) > thin);
		assertTrue(a.getRemoveVtpPathlines().isEnabled());
		Gui.edt(() -> {
			a.getRemoveVtpPathlines().actionPerformed(null);
			return null;
		});
		// Removing pathlines brings the count back to before, and the Remove action is disabled
		// again.
		assertEquals(before, polys(v));
		assertFalse(a.getRemoveVtpPathlines().isEnabled());
		List<String> said = new ArrayList<>();
		// A file without the velocity array is refused with a message naming velocity, and nothing
		// is added.
		File bad = vtp("bad.vtp", false);
		Gui.onDialog(d -> {
			Gui.onDialog(m -> {
				said.add(String.valueOf(Gui.find(m, JOptionPane.class).getMessage()));
				Gui.button(m, "OK").doClick();
			});
			Gui.find(d, JFileChooser.class).setSelectedFile(bad);
			Gui.find(d, JFileChooser.class).approveSelection();
		});
		Gui.edt(() -> {
			a.getImportVtpPathlines().actionPerformed(null);
			return null;
		});
		assertTrue(said.get(0).contains("velocity"), said.get(0));
		assertEquals(before, polys(v));
		// without IntegrationTime, Time cannot colour and hides the legend; Velocity shows it again
		File noTime = vtp("notime.vtp", true);
		// The regex removes the whole IntegrationTime data array, leaving velocity only.
		Files.writeString(noTime.toPath(), Files.readString(noTime.toPath()).replaceAll("<DataArray[^<]*IntegrationTime.*?</DataArray>", ""));
		export(noTime, () -> a.getImportVtpPathlines().actionPerformed(null));
		click("Time");
		assertFalse(legend.asComponent().isVisible());
		click("Velocity");
		assertTrue(legend.asComponent().isVisible());

		// OK is queued for the line plot dialog; the plot then runs across the cells with P at
		// time 0, 100 to 400.
		Gui.clickLater("OK");
		Gui.edt(() -> {
			a.getLinePlot().actionPerformed(null);
			return null;
		});
		JFreeChart chart = Gui.edt(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof CellResultsFrame2 && f.isShowing()) return Gui.find(f, ChartPanel.class).getChart();
			return null;
		});
		assertEquals("P at time 0.0", chart.getTitle().getText());
		int n = chart.getXYPlot().getDataset().getItemCount(0);
		assertEquals(100, chart.getXYPlot().getDataset().getYValue(0, 0));
		assertEquals(400, chart.getXYPlot().getDataset().getYValue(0, n - 1));

		// Cancel closes the dialog with no message (one that shows while the action runs is closed)
		Gui.onDialog(d -> {
			SwingUtilities.invokeLater(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && w != d) {
						said.add(((JDialog) w).getTitle());
						w.dispose();
					}
			});
			Gui.button(d, "Cancel").doClick();
		});
		Gui.edt(() -> {
			a.getLinePlot().actionPerformed(null);
			return null;
		});
		assertEquals(1, said.size(), said.toString());
	}
}
