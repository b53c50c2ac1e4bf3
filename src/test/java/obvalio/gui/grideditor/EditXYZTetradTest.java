/*
 * Drives the EditXYZTetrad grid editor through mouse events on its canvas and clicks on its tool
 * bar. Results are checked by painting the canvas into an image and comparing pixels. Each test
 * opens the editor on a 3 x 2 grid of two layers, joins d_builder before anything is drawn, and
 * closes the editor afterwards. drawn returns pixels row by row, so the pixel at canvas point (x,
 * y) is at index y * width + x. One test checks pan, zoom and the view history; the other selects
 * cells, edits them through the cell dialog, and checks the file and the drawing.
 */
package obvalio.gui.grideditor;

import static obvalio.core.TetradConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioColors;
import obvalio.gui.ObvaLioOptions;
import obvalio.gui.TetradDoc;

class EditXYZTetradTest {
	@TempDir
	Path dir;
	TetradDoc doc;
	EditXYZTetrad ed;

	@BeforeEach
	void open() throws Exception {
		doc = (TetradDoc) Gui.edt(() -> new ObvaLio(ObvaLioOptions.TETRAD)).getDocument();
		doc.createGrid(new double[] {0, 100, 200, 300}, new double[] {0, 100, 200}, 1000, new double[] {10, 20});
		ed = Gui.edt(() -> new EditXYZTetrad(doc, new ObvaLioColors()));
		// d_builder is joined and then followed by an empty Gui.edt call before the first drawing.
		// The same pair is used again after the selection moves below.
		ed.d_builder.join();
		Gui.edt(() -> null);
	}

	@AfterEach
	void close() throws Exception {
		Gui.edt(() -> ed.close());
	}

	int[] drawn() throws Exception {
		return Gui.edt(() -> {
			BufferedImage img = new BufferedImage(ed.d_canvas.getWidth(), ed.d_canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
			ed.d_canvas.paint(img.getGraphics());
			// Pixels come back in one array, row by row, starting at the top left.
			return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		});
	}

	void click(String tip) throws Exception {
		Gui.edt(() -> {
			for (Component c : Gui.all(ed.d_toolBar))
				if (c instanceof AbstractButton b && (tip.equals(b.getToolTipText()) || tip.equals(b.getText()))) {
					b.doClick();
					return null;
				}
			throw new AssertionError(tip);
		});
	}

	void mouse(int id, int button, int mods, Point p) throws Exception {
		Gui.edt(() -> {
			ed.d_canvas.dispatchEvent(new MouseEvent(ed.d_canvas, id, 0, mods, p.x, p.y, 1, false, button));
			return null;
		});
	}

	/** The canvas point of the plan view's (x, y). */
	Point at(double x, double y) throws Exception {
		// The plan's y is negated before the view transform, and the result is truncated to whole
		// pixels.
		Point2D p = Gui.edt(() -> ed.getViewTransform().transform(new Point2D.Double(x, -y), null));
		return new Point((int) p.getX(), (int) p.getY());
	}

	@Test
	void panAndZoomThenBackAndForwardRedrawTheViews() throws Exception {
		int[] start = drawn();
		Point a = new Point(100, 100), b = new Point(160, 130);
		// A right-button drag from (100, 100) to (160, 130) pans the view.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, a);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, b);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 0, b);
		int[] panned = drawn();
		assertFalse(Arrays.equals(start, panned));
		click("Zoom In");
		int[] zoomed = drawn();
		assertFalse(Arrays.equals(panned, zoomed));

		// Previous View steps back through panned to start, and Next View returns through panned
		// to zoomed. Each step must redraw exactly the pixels seen before.
		click("Previous View");
		assertArrayEquals(panned, drawn());
		click("Previous View");
		assertArrayEquals(start, drawn());
		click("Next View");
		assertArrayEquals(panned, drawn());
		click("Next View");
		assertArrayEquals(zoomed, drawn());
	}

	@Test
	void editCellsOnASelectionAppliesOnOkAndNothingOnCancel() throws Exception {
		Point c1 = at(50, 50), c2 = at(150, 50);
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, c1);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, c1);
		// The shift-click adds the second cell to the selection rather than replacing it, so the
		// title counts 2.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, c2);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, InputEvent.SHIFT_DOWN_MASK, c2);
		assertTrue(ed.getTitle().contains("2 cell(s)"));

		// The action is registered before the tool-bar click that opens the dialog. Cancel must
		// leave the document unmodified.
		Gui.onDialog(d -> Gui.button(d, "Cancel").doClick());
		click("Edit Cells...");
		Path f = dir.resolve("m.dat");
		doc.writeTetradFile(f.toString());
		String before = Files.readString(f);
		assertFalse(doc.isModified());

		Gui.onDialog(d -> {
			for (Component c : Gui.all(d))
				if (c instanceof JComboBox<?> cb && cb.getItemCount() == 2 && "Inactive".equals(cb.getItemAt(1))) cb.setSelectedIndex(1);
			Gui.button(d, "OK").doClick();
		});
		click("Edit Cells...");
		assertTrue(doc.isModified());
		doc.writeTetradFile(f.toString());
		List<String> ls = Files.readAllLines(f);
		assertNotEquals(before, Files.readString(f));
		// The two selected cells, ids 1 and 2 at plan points (50, 50) and (150, 50), are the first
		// two values after ACTIVE.
		assertEquals("0 0 1 1 1 1", ls.get(ls.indexOf("ACTIVE") + 1));
		assertEquals(0, getACTIVE(doc.getLegacyGrid().getCell(2).getAttributes()));

		// the view shows them inactive once the selection moves away
		Point c3 = at(250, 150);
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, c3);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, c3);
		ed.d_builder.join();
		Gui.edt(() -> null);
		int[] px = drawn();
		int w = Gui.edt(() -> ed.d_canvas.getWidth());
		// The inactive cell at c1 is drawn light grey, and the newly selected cell at c3 in (255,
		// 190, 60).
		assertEquals(java.awt.Color.LIGHT_GRAY.getRGB(), px[c1.y * w + c1.x]);
		assertEquals(new java.awt.Color(255, 190, 60).getRGB(), px[c3.y * w + c3.x]);
	}
}
