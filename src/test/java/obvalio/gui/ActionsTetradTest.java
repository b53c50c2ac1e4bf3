/*
 * Drives the TETRAD menu actions end to end through their Swing dialogs. Each test queues dialog
 * handlers with Gui.onDialog or a chooser helper before it runs the action on the event thread,
 * because the action's modal dialogs block until a handler answers them. The model helper gives
 * most tests a 400 x 200 boundary with a 4 x 2 x 2 grid. The tests cover grid creation and
 * writing, cell editing, an InterSim round trip, well import and export, the grid editor and cell
 * history plots.
 */
package obvalio.gui;

import static obvalio.core.TetradConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.gui.modelview.displays.WellDisp;
import obvalio.gui.grideditor.EditXYZTetrad;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.mesh.MeshRect;
import obvalio.value.ValueConst;

class ActionsTetradTest {
	@TempDir
	Path dir;

	/**
	 * Sets the text of every component with this name; such a component must be a text component,
	 * or the cast fails.
	 */
	private static void set(Dialog d, String name, String text) {
		for (Component c : Gui.all(d))
			if (name.equals(c.getName())) ((JTextComponent) c).setText(text);
	}

	/**
	 * Runs the action with a null event through Gui.edt, so a failure inside a dialog callback is
	 * rethrown here.
	 */
	private static void run(Action a) throws Exception {
		Gui.edt(() -> {a.actionPerformed(null); return null;});
	}

	/** Chooses f in the next file chooser, then acts on the dialog after it. */
	private static void chooseLater(Path f, java.util.function.Consumer<Dialog> next) {
		// The second handler is queued inside the first, while the chooser is showing, so its
		// snapshot already holds the chooser and it waits for the dialog that comes after.
		Gui.onDialog(d -> {
			Gui.onDialog(next);
			JFileChooser fc = Gui.find(d, JFileChooser.class);
			fc.setSelectedFile(f.toFile());
			fc.approveSelection();
		});
	}

	/**
	 * The builder is filled later on the event thread, so it is only read after the action has
	 * returned.
	 */
	private static StringBuilder chooseThenMessage(Path f) {
		StringBuilder said = new StringBuilder();
		chooseLater(f, msg -> {
			for (Component c : Gui.all(msg))
				if (c instanceof JLabel) said.append(((JLabel) c).getText());
			Gui.button(msg, "OK").doClick();
		});
		return said;
	}

	/** A TETRAD model 400 x 200, elevation 0 to -30, with a grid of 4 x 2 cells in layers 10 and 20 thick. */
	private static TetradDoc model() throws Exception {
		return Gui.edt(() -> {
			TetradDoc doc = (TetradDoc) new ObvaLio(ObvaLioOptions.TETRAD).getDocument();
			// Boundary from (0, 0) to (400, 200), with top 0 and bottom -30.
			doc.getModelMgr().setBoundary(0, 0, 400, 200, new ValueConst(0), new ValueConst(-30));
			// Five x and three y gridlines give 4 x 2 columns; with two layers of 10 and 20 that
			// is 16 cells, reaching down to exactly -30.
			doc.createGrid(new double[] {0, 100, 200, 300, 400}, new double[] {0, 100, 200}, 0, new double[] {10, 20});
			doc.updateViews();
			return doc;
		});
	}

	@Test
	void createGridInTheBoundaryEnablesTheWritersAndTheTetradFileHoldsIt() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD));
		// The grid action stays disabled until a boundary exists.
		assertFalse(ActionsTetrad.CREATE_GRID.isEnabled());
		// Answers the boundary dialog that newFile opens.
		Gui.onDialog(d -> {
			set(d, "X max", "400");
			set(d, "Y max", "200");
			set(d, "Bottom elevation", "-30");
			Gui.button(d, "OK").doClick();
		});
		Gui.edt(() -> {app.newFile(); return null;});
		assertTrue(ActionsTetrad.CREATE_GRID.isEnabled());
		assertFalse(ActionsTetrad.WRITE_TETRAD_FILE.isEnabled());

		// layers reaching below the bottom are refused; then OK makes the grid
		StringBuilder said = new StringBuilder();
		// Layers of 10 and 25 reach -35, below the -30 bottom. The inner handler is queued before
		// the first OK, so it catches the refusal, records its text, sets thicknesses that sum to
		// 30 and presses OK again.
		Gui.onDialog(d -> {
			set(d, "X gridlines", "0 100 200 300 400");
			set(d, "Y gridlines", "0 100 200");
			set(d, "Layer thicknesses", "10 25");
			Gui.onDialog(msg -> {
				for (Component c : Gui.all(msg))
					if (c instanceof JLabel) said.append(((JLabel) c).getText());
				Gui.button(msg, "OK").doClick();
				set(d, "Layer thicknesses", "10 20");
				Gui.button(d, "OK").doClick();
			});
			Gui.button(d, "OK").doClick();
		});
		run(ActionsTetrad.CREATE_GRID);
		assertTrue(said.toString().contains("below the model bottom"), said.toString());
		TetradDoc doc = (TetradDoc) app.getDocument();
		assertTrue(doc.isModified());
		// 4 columns x 2 rows x 2 layers = 16.
		assertEquals(16, doc.getLegacyGrid().getNumCells());
		// the view's mesh: layers from the bottom, elevations (the lower layer from -10 to -30)
		MeshRect mesh = (MeshRect) doc.getMesh();
		assertEquals(16, mesh.getCellCount());
		// -20 is the middle of the lower layer: (-10 + -30) / 2.
		assertEquals(-20, mesh.getCell(0).getNode().z, 1e-9);
		assertTrue(ActionsTetrad.WRITE_TETRAD_FILE.isEnabled() && ActionsTetrad.EDIT_GRID.isEnabled());
		// There are no wells yet, so the well writer stays disabled.
		assertFalse(ActionsTetrad.WRITE_WELL_INPUT_FILE.isEnabled());

		Path f = dir.resolve("m.dat");
		Gui.chooseLater(f.toFile());
		run(ActionsTetrad.WRITE_TETRAD_FILE);
		List<String> ls = Files.readAllLines(f);
		// Only the line right after each keyword is compared, so a longer record is checked just
		// at its start.
		assertEquals("4 2 2", ls.get(ls.indexOf("GRID") + 1));
		assertEquals("10 10 10 10 10 10", ls.get(ls.indexOf("DZ") + 1));
		assertEquals("0 0 0 0 0 0", ls.get(ls.indexOf("TOPS") + 1));
	}

	@Test
	void editCellsOfTheViewsMeshEditsTheSameGridCells() throws Exception {
		TetradDoc doc = model();
		MeshRect mesh = (MeshRect) doc.getMesh();
		// Picks "Inactive" in each two-item combo box whose second item it is, then confirms.
		Gui.onDialog(d -> {
			for (Component c : Gui.all(d))
				if (c instanceof JComboBox<?> cb && cb.getItemCount() == 2 && "Inactive".equals(cb.getItemAt(1))) cb.setSelectedIndex(1);
			Gui.button(d, "OK").doClick();
		});
		// mesh cell 1: the second column of the lowest layer, which is grid cell 10
		Gui.edt(() -> {ActionsTetrad.editCells(doc, List.of(mesh.getCell(1))); return null;});
		// Only grid cell 10 turns inactive; the other 15 keep ACTIVE at 1.
		for (int id = 1; id <= 16; id++) assertEquals(id == 10 ? 0 : 1, getACTIVE(doc.getLegacyGrid().getCell(id).getAttributes()));
	}

	@Test
	void interSimFileWrittenAndReadBackAfterAskingToSave() throws Exception {
		TetradDoc doc = model();
		ObvaLio app = ObvaLio.getApp();
		// A model file name is set so that the later assertion shows reading gives a new model
		// without one.
		app.getFilenameManager().setFilename("sim", dir.resolve("old.obv").toString());
		// A porosity set on one cell shows that cell attributes survive the write and read.
		setPOR(getMaterial(doc.getLegacyGrid().getCell(3).getAttributes()), new obvalio.legacy.value.ValueConst(0.3));
		Path f = dir.resolve("m.is");
		Gui.chooseLater(f.toFile());
		run(ActionsTetrad.WRITE_INTERSIM_FILE);

		// The grid is replaced by a single cell and marked modified, so that reading asks to save
		// first.
		Gui.edt(() -> {doc.createGrid(new double[] {0, 400}, new double[] {0, 200}, 0, new double[] {30}); doc.setModified(); return null;});
		Gui.onDialog(d -> {
			Gui.chooseLater(f.toFile());
			// The chooser handler is queued before No is clicked, so it catches the chooser that
			// follows the save prompt.
			Gui.button(d, "No").doClick();
		});
		run(ActionsTetrad.READ_INTERSIM_FILE);
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		// 16 cells again: the file's grid has replaced the one-cell grid.
		assertEquals(16, g.getNumCells());
		assertEquals(0.3, getPOR(getMaterial(g.getCell(3).getAttributes())).getValue());
		assertEquals(16, doc.getMesh().getCellCount());
		assertTrue(doc.getModelMgr().isBoundaryDefined());
		assertEquals(-30, doc.getModelMgr().getBottom().getValue(), 1e-9);
		assertNull(app.getFilename(), "a new model");
		assertFalse(doc.isModified());
	}

	/**
	 * The well count changes off the test thread; this polls up to 200 x 50 ms = 10 s, waits a
	 * little longer and flushes the event queue, so that a late change would still show before the
	 * final check.
	 */
	private static void waitForWells(TetradDoc doc, int n) throws Exception {
		for (int i = 0; i < 200 && doc.getNumWells() != n; i++) Thread.sleep(50);
		Thread.sleep(200);
		Gui.edt(() -> null);
		assertEquals(n, doc.getNumWells());
	}

	@Test
	void addAndReadWellsThenWriteTheirCells() throws Exception {
		TetradDoc doc = model();
		Gui.onDialog(d -> {
			Gui.find(d, JTextField.class).setText("W1");
			TableModel m = ((AddWellDlg) d).getModel();
			// Two points at x 150, y 50, entered with positive depths 5 and 25; the assertion
			// below shows they are stored as elevations -5 and -25.
			double[][] p = {{150, 50, 5}, {150, 50, 25}};
			for (int r = 0; r < 2; r++)
				for (int c = 0; c < 3; c++) m.setValueAt(p[r][c], r, c);
			Gui.button(d, "OK").doClick();
		});
		run(ActionsTetrad.ADD_WELL);
		assertEquals(1, doc.getNumWells());
		assertEquals(-25, ((double[][]) doc.getWells().get(0).get(WellDisp.POINTS))[1][2]);
		assertTrue(doc.isModified());
		assertTrue(ActionsTetrad.WRITE_WELL_INPUT_FILE.isEnabled());

		// an invalid file adds nothing and says which line
		Path wells = dir.resolve("w.ctr");
		Files.writeString(wells, "WELL A\n50 50 5\n50 x 20\n");
		StringBuilder said = chooseThenMessage(wells);
		run(ActionsTetrad.READ_WELLS_FROM_FILE);
		assertTrue(said.toString().startsWith("Line 3: "), said.toString());
		assertEquals(1, doc.getNumWells());

		// Two valid wells, A and B, each with two points, bring the total to three.
		Files.writeString(wells, "WELL A\n50 50 5\n50 50 20\nWELL B\n350 150 25\n250 150 25\n");
		Gui.chooseLater(wells.toFile());
		run(ActionsTetrad.READ_WELLS_FROM_FILE);
		waitForWells(doc, 3);

		// the chooser starts in the model's folder and does not propose the model file itself
		Path out = dir.resolve("wells.txt");
		// With a model file name set, the writer's chooser is expected to open in that folder with
		// no file proposed.
		ObvaLio.instance().getFilenameManager().setFilename("sim", dir.resolve("model.obv").toString());
		List<Object> proposed = new java.util.ArrayList<>();
		Gui.onDialog(d -> {
			JFileChooser fc = Gui.find(d, JFileChooser.class);
			proposed.add(fc.getSelectedFile());
			proposed.add(fc.getCurrentDirectory().toPath());
			fc.setSelectedFile(out.toFile());
			fc.approveSelection();
		});
		run(ActionsTetrad.WRITE_WELL_INPUT_FILE);
		assertEquals(java.util.Arrays.asList(null, dir), proposed);
		// After the x and y gridline lists, each preceded by its count, every well gives its name
		// and point count, then one column, row and layer per point. W1 at (150, 50) is column 2,
		// row 1, with depth 5 in layer 1 and depth 25 in layer 2.
		assertEquals(List.of("3", "5", "0.0", "100.0", "200.0", "300.0", "400.0", "3", "0.0", "100.0", "200.0",
			"W1 2", "2 1 1", "2 1 2", "A 2", "1 1 1", "1 1 2", "B 2", "4 2 2", "3 2 2"), Files.readAllLines(out));

		// a file that cannot be written is reported
		said = chooseThenMessage(dir.resolve("gone/wells.txt"));
		run(ActionsTetrad.WRITE_WELL_INPUT_FILE);
		assertTrue(said.toString().contains("wells.txt"), said.toString());
	}

	@Test
	void canceledWellImportRemovesTheWellsItAdded() throws Exception {
		TetradDoc doc = model();
		// A single layer 0.01 thick, so wells at depth 0.005 lie inside it.
		Gui.edt(() -> {doc.createGrid(new double[] {0, 400}, new double[] {0, 200}, 0, new double[] {0.01}); return null;});
		StringBuilder s = new StringBuilder();
		// 3000 wells make the import long enough for its progress dialog to show.
		for (int i = 0; i < 3000; i++) s.append("WELL W").append(i).append("\n0 0 0.005\n400 200 0.005\n");
		Path wells = Files.writeString(dir.resolve("many.ctr"), s);
		AtomicInteger added = new AtomicInteger(-1);
		// Records how many wells exist when the progress dialog appears, then cancels.
		chooseLater(wells, d -> {
			added.set(doc.getNumWells());
			Gui.button(d, "Cancel").doClick();
		});
		run(ActionsTetrad.READ_WELLS_FROM_FILE);
		for (int i = 0; i < 200 && added.get() < 0; i++) Thread.sleep(50);
		assertTrue(added.get() > 0, "the progress monitor showed with wells added");
		// After the cancel, every well the import added is removed again.
		waitForWells(doc, 0);
	}

	@Test
	void editGridOpensTheEditorAndRaisesItTheSecondTime() throws Exception {
		model();
		run(ActionsTetrad.EDIT_GRID);
		// The second run raises the open editor instead of making another one, so exactly one
		// editor shows.
		run(ActionsTetrad.EDIT_GRID);
		List<Window> eds = Gui.edt(() -> java.util.Arrays.stream(Window.getWindows())
			.filter(w -> w instanceof EditXYZTetrad && w.isShowing()).toList());
		assertEquals(1, eds.size());
		Gui.edt(() -> {eds.get(0).dispose(); return null;});
	}

	@Test
	void cellHistoryPlotsOpensTheWindowOrReportsAMissingFile() throws Exception {
		model();
		// A results file with two time steps, 0 and 10, for a single cell A1.
		Path f = Files.writeString(dir.resolve("cells.out"), "TETRAD cell results\n\n NPLOT  TIME\n"
			+ " 2 0.0\n\nCELL P T\nA1 100 200\n NPLOT  TIME\n 2 10.0\n\nCELL P T\nA1 101 201\n");
		Gui.chooseLater(f.toFile());
		run(ActionsTetrad.CELL_HISTORY_PLOTS);
		List<Window> open = Gui.edt(() -> java.util.Arrays.stream(Window.getWindows())
			.filter(w -> w instanceof CellResultsFrame && w.isShowing()).toList());
		assertEquals(1, open.size());
		assertEquals("Cell History - " + f, ((CellResultsFrame) open.get(0)).getTitle());
		Gui.edt(() -> {open.get(0).dispose(); return null;});

		// A missing file is reported by name, and no results window is left open.
		StringBuilder said = chooseThenMessage(dir.resolve("none.out"));
		run(ActionsTetrad.CELL_HISTORY_PLOTS);
		assertTrue(said.toString().contains("none.out"), said.toString());
		assertTrue(Gui.edt(() -> java.util.Arrays.stream(Window.getWindows())
			.noneMatch(w -> w instanceof CellResultsFrame && w.isShowing())));
	}
}
