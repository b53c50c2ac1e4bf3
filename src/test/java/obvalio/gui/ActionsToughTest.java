/*
 * Checks the TOUGH mesh action. It is disabled until a new model's boundary is entered, refuses
 * gridlines outside the boundary, builds a rectangular mesh and then a Voronoi mesh from dialog
 * input, and the Voronoi mesh survives a save and an open. Each dialog handler is queued with
 * Gui.onDialog before the action runs on the event thread.
 */
package obvalio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.mesh.IMesh;
import obvalio.mesh.MeshRect;
import obvalio.mesh.MeshVoronoi;

class ActionsToughTest {
	@TempDir
	Path dir;

	private static void set(Dialog d, String name, String text) {
		for (Component c : Gui.all(d))
			if (name.equals(c.getName())) ((JTextComponent) c).setText(text);
	}

	private static void createMesh() throws Exception {
		Gui.edt(() -> {ActionsTough.CREATE_MESH.actionPerformed(null); return null;});
	}

	@Test
	void createMeshOfEachKindInsideTheBoundaryAndSaveAndOpenIt() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		assertFalse(ActionsTough.CREATE_MESH.isEnabled(), "no boundary yet");
		// The boundary is 100 x 50, and the asserted volumes below imply a 10-thick layer from 0
		// to -10.
		Gui.onDialog(d -> {
			set(d, "X max", "100");
			set(d, "Y max", "50");
			set(d, "Bottom elevation", "-10");
			Gui.button(d, "OK").doClick();
		});
		Gui.edt(() -> {app.newFile(); return null;});
		assertTrue(ActionsTough.CREATE_MESH.isEnabled());

		// a gridline outside the boundary is refused; the dialog stays until Cancel
		StringBuilder said = new StringBuilder();
		// 150 lies beyond x max 100. The inner handler, queued before OK, dismisses the refusal
		// and cancels, so no mesh is made.
		Gui.onDialog(d -> {
			set(d, "X gridlines", "0 50 150");
			Gui.onDialog(msg -> {
				for (Component c : Gui.all(msg))
					if (c instanceof JLabel) said.append(((JLabel) c).getText());
				Gui.button(msg, "OK").doClick();
				Gui.button(d, "Cancel").doClick();
			});
			Gui.button(d, "OK").doClick();
		});
		createMesh();
		assertTrue(said.toString().contains("outside the boundary"), said.toString());
		assertNull(app.getDocument().getMesh());

		Gui.onDialog(d -> {
			set(d, "X gridlines", "0 50 100");
			set(d, "Y gridlines", "0, 20, 50");
			Gui.button(d, "OK").doClick();
		});
		createMesh();
		IMesh mesh = app.getDocument().getMesh();
		assertTrue(mesh instanceof MeshRect);
		// 2 columns x 2 rows = 4 cells.
		assertEquals(4, mesh.getCellCount());
		// Cell 3 is 50 wide, 30 deep (from 20 to 50) and 10 thick.
		assertEquals(50 * 30 * 10, mesh.getCell(3).getVolume(), 1e-9);
		// -5 is the middle of the layer from 0 to -10.
		assertEquals(-5, ((MeshRect) mesh).getCell(0).getNode().z, 1e-9);
		assertTrue(app.getDocument().isModified());

		Gui.onDialog(d -> {
			for (Component c : Gui.all(d))
				if (c instanceof JRadioButton && "Voronoi".equals(((JRadioButton) c).getText())) ((JRadioButton) c).doClick();
			set(d, "Sites", "25 25\n75 25\n");
			Gui.button(d, "OK").doClick();
		});
		createMesh();
		assertTrue(app.getDocument().getMesh() instanceof MeshVoronoi);
		assertEquals(2, app.getDocument().getMesh().getCellCount());

		File f = dir.resolve("mesh.obv").toFile();
		Gui.chooseLater(f);
		assertTrue(Gui.edt(app::saveAs));
		assertTrue(Gui.edt(() -> app.openFile(f.getPath())));
		mesh = app.getDocument().getMesh();
		assertTrue(mesh instanceof MeshVoronoi);
		assertEquals(2, mesh.getCellCount());
		// Sites at x 25 and 75 split the 100 x 50 box at x = 50, so each cell is 50 x 50 x 10.
		assertEquals(50 * 50 * 10, mesh.getCell(1).getVolume(), 1e-9);
	}
}
