/*
 * Checks the TETRAD document's cell grid and the files it writes and reads: cell numbering and
 * geometry, the TETRAD data file, an InterSim file that is written, read back and written again, a
 * deviated-well file, and the add-well dialog. Every test starts from model's 4 x 3 x 2 grid. Its
 * cell ids begin at 1 and run x fastest, then y, then layer from the top, so layer 1 holds ids 1
 * to 12 and layer 2 holds 13 to 24. Wells are added through static TetradDoc methods, and their
 * effect is read back from the document model returned.
 */
package obvalio.gui;

import static obvalio.core.TetradConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.legacy.grid.CellXYZ;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.legacy.nmt.AttributeSet;
import obvalio.legacy.value.ValueConst;

class TetradDocTest {
	@TempDir
	Path dir;

	/** A TETRAD model of 4 x 3 cells in 2 layers (10 and 20 thick) below depth 1000. */
	private static TetradDoc model() throws Exception {
		TetradDoc doc = (TetradDoc) Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD)).getDocument();
		// Gridlines at x 0 to 400 in steps of 100 and at y 0, 50, 150, 200 give 4 x 3 columns.
		// With layers 10 and 20 thick under depth 1000, there are 24 cells.
		doc.createGrid(new double[] {0, 100, 200, 300, 400}, new double[] {0, 50, 150, 200}, 1000, new double[] {10, 20});
		return doc;
	}

	private static AttributeSet cell(TetradDoc doc, int id) {
		return doc.getLegacyGrid().getCell(id).getAttributes();
	}

	@Test
	void cellIdsRunXFastestThenYThenLayerFromTheTop() throws Exception {
		GridShiftZ g = (GridShiftZ) model().getLegacyGrid();
		assertEquals(24, g.getNumCells());
		assertEquals(3, g.getNumGridlines(2));
		// Id 14 is index 13 = 12 + 1, that is i 1, j 0, k 1. Its centre is at x 150, y 25 and
		// depth 1010 + 20 / 2 = 1020.
		CellXYZ c = g.getCell(14);
		assertEquals(1, c.getI());
		assertEquals(0, c.getJ());
		assertEquals(1, c.getK());
		assertArrayEquals(new double[] {150, 25, 1020, 100 * 50 * 20}, new double[] {c.getX1(), c.getX2(), c.getX3(), c.getVolume()});
		// a thicker top cell and a higher column top move the cell below
		g.setThickness(g.getCell(2), 30.0);
		g.setTop(g.getCell(2), 900.0);
		assertEquals(940, c.getX3());
		assertSame(c, g.findCell(150, 25, 935));
	}

	@Test
	void tetradFileHoldsGridPropertiesInactiveCellsRunControlsAndWells() throws Exception {
		TetradDoc doc = model();
		setACTIVE(cell(doc, 2), 0);
		setPOR(getMaterial(cell(doc, 3)), new ValueConst(0.25));
		setP(cell(doc, 1), new ValueConst(150));
		// The well runs at x 150, y 25 from depth 1000 to 1030, crossing layer 1 (1000 to 1010)
		// and layer 2 (1010 to 1030) of column 2, row 1.
		TetradDoc.addWell(new double[][] {{150, 25, 1000}, {150, 25, 1030}}, "W1");
		Path f = dir.resolve("model.dat");
		doc.writeTetradFile(f.toString());
		String s = Files.readString(f);
		// Each property is checked by the first values after its keyword, in cell order: cell 3's
		// 0.25 is third, cell 2's inactive flag is second and cell 1's pressure is first.
		assertTrue(s.contains("GRID\n4 3 2\n"), s);
		assertTrue(s.contains("DX\n100 100 100 100\nDY\n50 100 50\n"), s);
		assertTrue(s.contains("POR\n0.1 0.1 0.25 0.1 0.1 0.1\n"), s);
		assertTrue(s.contains("ACTIVE\n1 0 1 1 1 1\n"), s);
		assertTrue(s.contains("INITIAL\nP\n150 100 100"), s);
		assertTrue(s.contains("TMAX 365\n"), s);
		// Each well entry lists the 1-based i j k of every cell it crosses.
		assertTrue(s.contains("WELLS 1\nWELL W1 2\n2 1 1\n2 1 2\nEND"), s);
		assertFalse(s.contains("PORFR"));
		// dual porosity adds the fracture properties and initial conditions
		doc.getLegacyAttrs().setAttribute(TETRAD_DualPorosity, 1);
		doc.writeTetradFile(f.toString());
		s = Files.readString(f);
		assertTrue(s.contains("FRACWID\n0.001 ") && s.contains("SGFR\n0 "), s);
	}

	@Test
	void interSimFileReadsBackIntoTheSameModel() throws Exception {
		TetradDoc doc = model();
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		g.setThickness(g.getCell(20), 25.0);
		g.setTop(g.getCell(5), 990.0);
		setACTIVE(cell(doc, 7), 0);
		setPERMX(getMaterial(cell(doc, 8)), new ValueConst(3.5));
		setT(cell(doc, 9), new ValueConst(250));
		// NET is set on the parent of the model's material, so cells inherit it without defining
		// it themselves.
		setNET(getMaterial(doc.getLegacyAttrs()).getParent(), new ValueConst(0.8));
		// the model's boundary (File > New) is wider than the grid
		doc.getModelMgr().setBoundary(0, 0, 500, 300, new obvalio.value.ValueConst(-990), new obvalio.value.ValueConst(-1030));
		Path f = dir.resolve("model.is");
		doc.writeIntersimFile(f.toString());

		TetradDoc back = new TetradDoc();
		back.readIntersimFileJava(f.toString());
		assertArrayEquals(new double[] {0, 0, 500, 300}, back.getModelMgr().getExtents());
		assertEquals(0, getACTIVE(cell(back, 7)));
		assertEquals(3.5, getPERMX(getMaterial(cell(back, 8))).getValue());
		assertTrue(getMaterial(cell(back, 8)).isDefined(TETRAD_PERMX));
		// NET comes back inherited, not defined on cell 1's material.
		assertFalse(getMaterial(cell(back, 1)).isDefined(TETRAD_NET));
		assertEquals(0.8, getNET(getMaterial(cell(back, 1))).getValue());
		Path f2 = dir.resolve("again.is");
		back.writeIntersimFile(f2.toString());
		// Writing the read-back model again must give the same text.
		assertEquals(Files.readString(f), Files.readString(f2));
	}

	@Test
	void wellFileAddsItsWellsAndABadLineIsReported() throws Exception {
		TetradDoc doc = model();
		Path f = dir.resolve("wells.ctr");
		// A line starting with # and a blank line do not break the file. A well name runs to the
		// end of its WELL line, spaces included, as "P 1" shows.
		Files.writeString(f, "# two wells\nWELL P 1\n50 25 1000\n50 25 1029\n\nWELL I-2\n350 175 1005\n250 175 1025\n");
		DeviatedWellFile wf = new DeviatedWellFile(f.toString());
		assertTrue(wf.isValid());
		assertEquals(2, wf.getNumWells());
		assertEquals("P 1", wf.getWellName(0));
		assertArrayEquals(new double[] {250, 175, 1025}, wf.getWellPoints(1)[1]);
		AttributeSet w = TetradDoc.addWell(wf.getWellPoints(0), wf.getWellName(0));
		TetradDoc.addWell(wf.getWellPoints(1), wf.getWellName(1));
		// The first well, at x 50, y 25 from depth 1000 to 1029, crosses column 1, row 1 in both
		// layers: ids 1 and 13.
		assertArrayEquals(new int[] {1, 13}, (int[]) w.getAttribute(TETRAD_WellCells));
		TetradDoc.deleteWell(w);
		assertEquals(1, doc.getNumWells());
		assertEquals("I-2", doc.getWell(0).getAttribute(TETRAD_WellName));

		// A point with only two numbers makes the file invalid at its line, 3, and no wells are
		// kept.
		Files.writeString(f, "WELL A\n1 2 3\n1 2\n");
		wf = new DeviatedWellFile(f.toString());
		assertFalse(wf.isValid());
		assertEquals(3, wf.getErrLine());
		assertEquals(0, wf.getNumWells());
		// Well A has a single point, and the error is reported at its WELL line, 1.
		Files.writeString(f, "WELL A\n1 2 3\nWELL B\n1 2 3\n4 5 6\n");
		assertEquals(1, new DeviatedWellFile(f.toString()).getErrLine());
	}
	@Test
	void addWellDialogRefusesAnIncompleteRowThenGivesTheWell() throws Exception {
		model();
		AddWellDlg dlg = Gui.edt(() -> new AddWellDlgTetrad(null));
		TableModel m = dlg.getModel();
		// The outer action fills only row 0 and presses OK. The nested handler dismisses the
		// message box that follows, fills row 1 and presses OK again, so doModal returns 1.
		Gui.onDialog(d -> {
			Gui.find(d, JTextField.class).setText("W9");
			m.setValueAt(50.0, 0, 0);
			m.setValueAt(25.0, 0, 1);
			m.setValueAt(1000.0, 0, 2);
			Gui.onDialog(msg -> {
				Gui.button(msg, "OK").doClick();
				m.setValueAt(50.0, 1, 0);
				m.setValueAt(25.0, 1, 1);
				m.setValueAt(1029.0, 1, 2);
				Gui.button(d, "OK").doClick();
			});
			Gui.button(d, "OK").doClick();
		});
		assertEquals(1, (int) Gui.edt(dlg::doModal));
	}
}
