/*
 * Drives the TETRAD editing dialogs against a real document and checks the results in the written
 * TETRAD file. Each test gets a fresh document with a 2 x 1 grid of three layers, each 10 thick,
 * so every property line holds six values, in cell order running x first and then down the layers.
 * Dialogs are shown through run, which registers the action for the next dialog before calling
 * doModal. Handlers registered inside an action catch the message box that a refused OK brings up.
 * line rewrites the file on every call, so each check sees the document as it stands then.
 */
package obvalio.gui;

import static obvalio.core.TetradConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.value.Loaders;
import obvalio.value.ValueConst;
import obvalio.value.ValueContour2D;
import thunderheadeng.gui.guiDialog;

class TetradDialogsTest {
	@TempDir
	Path dir;
	/**
	 * The document under test, rebuilt before every test by model.
	 */
	TetradDoc doc;

	@BeforeEach
	void model() throws Exception {
		doc = (TetradDoc) Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD)).getDocument();
		// Gridlines at x 0, 100, 200 and y 0, 100, with three layers of 10 below depth 1000, give
		// two cells per layer and six in all. Their centres lie at depths 1005, 1015 and 1025.
		doc.createGrid(new double[] {0, 100, 200}, new double[] {0, 100}, 1000, new double[] {10, 10, 10});
	}

	/** The written TETRAD file's line after the keyword line. */
	String line(String keyword) throws Exception {
		// The file is written again on every call, so the answer follows the document's current
		// state; a later comparison of the file's raw text needs a call to this first.
		Path f = dir.resolve("m.dat");
		doc.writeTetradFile(f.toString());
		List<String> ls = Files.readAllLines(f);
		// indexOf matches whole lines only, so the keyword must stand alone on its line. A missing
		// keyword yields null, which the tests use to show that a section was left out.
		int i = ls.indexOf(keyword);
		return i < 0 ? null : ls.get(i + 1);
	}

	static void type(Container c, String name, String text) {
		// The first component whose name matches is taken and cast to JTextField, so a name shared
		// with another kind of component would fail the cast.
		for (Component k : Gui.all(c))
			if (name.equals(k.getName())) {
				((JTextField) k).setText(text);
				return;
			}
		throw new AssertionError("no field " + name);
	}

	/** Shows the dialog, lets edit act on it, and returns doModal's result. */
	static int run(guiDialog dlg, java.util.function.Consumer<java.awt.Dialog> edit) throws Exception {
		// The action is registered before doModal is called, so it is already in place when the
		// dialog appears.
		Gui.onDialog(edit);
		return Gui.edt(dlg::doModal);
	}

	@Test
	void dualPorosityOnAddsFractureInitialConditionsAndOffDropsThem() throws Exception {
		assertEquals(1, run(Gui.edt(() -> new EditGlobalDialogTetrad(null, doc)), d -> {
			// The global dialog's first check box switches dual porosity: ticking it turns DUALPOR
			// from 0 to 1 in the file.
			Gui.find(d, JCheckBox.class).doClick();
			Gui.button(d, "OK").doClick();
		}));
		assertTrue(doc.isModified());
		assertEquals(1, run(Gui.edt(() -> new InitialConditionsDialogTetrad(null, doc)), d -> {
			type(d, "P", "150");
			type(d, "PFR", "90");
			Gui.button(d, "OK").doClick();
		}));
		// With dual porosity on, P and PFR each take the typed value in all six cells.
		assertEquals("1", line("DUALPOR"));
		assertEquals("150 150 150 150 150 150", line("P"));
		assertEquals("90 90 90 90 90 90", line("PFR"));

		run(Gui.edt(() -> new EditGlobalDialogTetrad(null, doc)), d -> {
			// A second click on the same box unticks it.
			Gui.find(d, JCheckBox.class).doClick();
			Gui.button(d, "OK").doClick();
		});
		assertEquals("0", line("DUALPOR"));
		// Turning dual porosity off drops the fracture sections from the file altogether.
		assertNull(line("PFR"));
		assertNull(line("PORFR"));
		// the initial conditions dialog no longer offers the fracture ones
		List<String> offered = new java.util.ArrayList<>();
		run(Gui.edt(() -> new InitialConditionsDialogTetrad(null, doc)), d -> {
			// Every component's name is gathered, nulls included, so the check below only looks
			// for the two field names.
			for (Component k : Gui.all(d)) offered.add(k.getName());
			Gui.button(d, "Cancel").doClick();
		});
		assertTrue(offered.contains("P") && !offered.contains("PFR"), offered.toString());
	}

	@Test
	void runControlsRefuseAnInvalidEntryAndCancelChangesNothing() throws Exception {
		// Holds the text of the message box that refuses the step count 2.5.
		AtomicReference<String> refused = new AtomicReference<>();
		assertEquals(1, run(Gui.edt(() -> new SolutionControlsDialogTetrad(null, doc)), d -> {
			type(d, "TMAX", "730");
			type(d, "MAXSTEPS", "2.5");
			// Registered from inside the first action, this handler catches the message box that
			// the OK below brings up. It records the message, dismisses it, corrects MAXSTEPS to
			// 500 and presses OK again, so doModal returns 1 only after a valid entry.
			Gui.onDialog(msg -> {
				refused.set(Gui.find(msg, javax.swing.JOptionPane.class).getMessage().toString());
				Gui.button(msg, "OK").doClick();
				type(d, "MAXSTEPS", "500");
				Gui.button(d, "OK").doClick();
			});
			Gui.button(d, "OK").doClick();
		}));
		assertEquals("Maximum Time steps: enter a whole number above 0.", refused.get());
		assertEquals(1, run(Gui.edt(() -> new OutputParametersDialog(null, doc)), d -> {
			type(d, "PRINTINT", "60");
			Gui.button(d, "OK").doClick();
		}));
		// The line after RUN holds TMAX. MAXSTEPS and PRINTINT sit on neighbouring lines even
		// though two different dialogs set them.
		assertEquals("TMAX 730", line("RUN"));
		String file = Files.readString(dir.resolve("m.dat"));
		assertTrue(file.contains("MAXSTEPS 500\nPRINTINT 60\n"), file);

		// Clearing the flag first lets the isModified check below show that Cancel alone left it
		// clear.
		doc.clearModified();
		assertEquals(guiDialog.CANCEL, run(Gui.edt(() -> new InitialConditionsDialogTetrad(null, doc)), d -> {
			type(d, "P", "999");
			Gui.button(d, "Cancel").doClick();
		}));
		// Rewrites the file from the document, which the Cancel must have left untouched, so the
		// text matches the earlier snapshot.
		line("RUN");
		assertEquals(file, Files.readString(dir.resolve("m.dat")));
		assertFalse(doc.isModified());
	}

	@Test
	void materialsAddedAssignedByTableAndDeleted() throws Exception {
		assertEquals(1, run(Gui.edt(() -> new EditMaterialDialogTetrad(null, doc)), d -> {
			Gui.button(d, "Add").doClick();
			type(d, "Name", "Sand");
			type(d, "POR", "0.3");
			Gui.button(d, "OK").doClick();
		}));
		AssignCellMatsDialogTetrad assign = Gui.edt(() -> new AssignCellMatsDialogTetrad(null, doc));
		Gui.edt(() -> {
			// Column 3 of the assignment table holds each cell's material and starts as Auto. Rows
			// follow cell order, so rows 0 and 5 are the first and last of the six cells.
			JTable t = Gui.find(assign, JTable.class);
			assertEquals("Auto", t.getValueAt(0, 3));
			t.setValueAt("Sand", 0, 3);
			t.setValueAt("Sand", 5, 3);
			assign.apply();
			return null;
		});
		// The two Sand cells take porosity 0.3, and the four left on Auto keep 0.1.
		assertEquals("0.3 0.1 0.1 0.1 0.1 0.3", line("POR"));

		// renaming keeps the cells; deleting the material sends them back to Auto
		run(Gui.edt(() -> new EditMaterialDialogTetrad(null, doc)), d -> {
			// Index 1 is Sand, the material added above.
			Gui.find(d, JList.class).setSelectedIndex(1);
			type(d, "Name", "Clay");
			Gui.button(d, "OK").doClick();
		});
		// Cell ids start at 1, so cell 6 is the last cell (table row 5). It follows the rename
		// without being assigned again.
		assertEquals("Clay", getMatName(getMaterial(doc.getLegacyGrid().getCell(6).getAttributes())));
		run(Gui.edt(() -> new EditMaterialDialogTetrad(null, doc)), d -> {
			Gui.find(d, JList.class).setSelectedIndex(1);
			Gui.button(d, "Delete").doClick();
			Gui.button(d, "OK").doClick();
		});
		// After the delete, every cell is back to porosity 0.1 and one material remains.
		assertEquals("0.1 0.1 0.1 0.1 0.1 0.1", line("POR"));
		assertEquals(1, getMaterials(doc.getLegacyAttrs()).size());
	}

	@Test
	void topFromAContourFileAndConstantBottomDisableOutlyingCells() throws Exception {
		// through the dialog: a top below the bottom is refused, and Cancel leaves every cell active
		AtomicReference<String> refused = new AtomicReference<>();
		assertEquals(guiDialog.CANCEL, run(Gui.edt(() -> new TopBotDialogTetrad(null, doc)), d -> {
			// The dialog's first ValueField is taken as the top, and its inner text field receives
			// the elevation.
			Component topField = Gui.all(d).stream().filter(thunderheadeng.gui.ValueField.class::isInstance).findFirst().get();
			Gui.find((Container) topField, JTextField.class).setText("-1040");
			Gui.onDialog(msg -> {
				refused.set(Gui.find(msg, javax.swing.JOptionPane.class).getMessage().toString());
				Gui.button(msg, "OK").doClick();
				// After the refusal is recorded and dismissed, Cancel closes the dialog, so
				// doModal returns CANCEL and no cell is disabled.
				Gui.button(d, "Cancel").doClick();
			});
			Gui.button(d, "OK").doClick();
		}));
		assertEquals("The top must lie above the bottom over the whole grid.", refused.get());
		assertEquals("1 1 1 1 1 1", line("ACTIVE"));

		// contour lines at elevations -1008 (x = 0) and -1012 (x = 100); the grid reaches x = 200
		Path ctr = Files.writeString(dir.resolve("top.ctr"), "-1008\n0 0\n0 100\n-1012\n100 0\n100 100\n");
		Loaders.MeshSpec m = new Loaders.ContourMig().getMeshSpecs(ctr.toString())[0];
		Point2d[] xy = new Point2d[m.points.length];
		double[] z = new double[xy.length];
		for (int i = 0; i < xy.length; i++) {
			Point3d p = m.points[i];
			xy[i] = new Point2d(p.x, p.y);
			z[i] = p.z;
		}
		// The mesh points are split into x-y pairs and their z values, the form ValueContour2D
		// takes.
		ValueContour2D top = new ValueContour2D(ctr.toString(), xy, m.tris, z);
		// cell centres lie at depths 1005, 1015, 1025: elevations -1005, -1015, -1025
		assertEquals(4, TopBotDialogTetrad.apply(doc, top, new ValueConst(-1020)));
		assertEquals("0 0 1 1 0 0", line("ACTIVE"));
		// Past the last contour at x = 100, the top keeps the value -1012.
		assertEquals(-1012, doc.getModelMgr().getTop().getValue(150, 50), 1e-9);
		assertEquals(-1020, doc.getModelMgr().getBottom().getValue());
	}

	@Test
	void topAndBottomStoredWithoutAGrid() throws Exception {
		// A new document in which no grid has been created.
		TetradDoc d0 = (TetradDoc) Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD)).getDocument();
		assertEquals(guiDialog.OK, run(Gui.edt(() -> new TopBotDialogTetrad(null, d0)), d -> {
			Component topField = Gui.all(d).stream().filter(thunderheadeng.gui.ValueField.class::isInstance).findFirst().get();
			Gui.find((Container) topField, JTextField.class).setText("-900");
			Gui.button(d, "OK").doClick();
		}));
		// With no grid, the top is stored as entered and the bottom reads 0.
		assertEquals(-900, d0.getModelMgr().getTop().getValue());
		assertEquals(0, d0.getModelMgr().getBottom().getValue());
	}
}
