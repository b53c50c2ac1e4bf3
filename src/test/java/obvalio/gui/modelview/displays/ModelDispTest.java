/*
 * Checks the model view's 3D scene for a box model by drawing it off-screen through a flat
 * renderer and testing pixel colours, then checks the Screenshot action's file and its error path.
 * The first test sets a boundary 100 by 50 reaching from z -10 to 0, draws it from the top and the
 * front reset directions, and follows the centre pixel and the count of edge-coloured pixels as
 * the selection, the Show Layer Sides menu item and the edge filter change. The second test saves
 * a screenshot of a new model into the temporary folder and counts its non-white pixels, then aims
 * it at a missing folder and expects a message and an empty stderr.
 */
package obvalio.gui.modelview.displays;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.gui.Actions;
import obvalio.gui.ObvaLio;
import obvalio.gui.ObvaLioColors;
import obvalio.gui.ObvaLioDoc;
import obvalio.gui.ObvaLioOptions;
import obvalio.gui.modelview.ModelView;
import obvalio.model.LayerRegion;
import obvalio.value.ValueConst;
import thunderheadeng.scene3d.nativebuffered.FlatRenderer;

class ModelDispTest {
	/**
	 * JUnit gives each test a fresh temporary folder; the screenshot files are written here and
	 * vanish with it.
	 */
	@TempDir
	Path dir;

	/** The view's scene drawn through its camera, 200 x 200. */
	private static BufferedImage draw(ModelView mv) {
		// A fixed 200 by 200 image makes (100, 100) its centre, the pixel the assertions sample
		// after each camera reset.
		FlatRenderer r = new FlatRenderer(mv.getCamera(), 200, 200, mv.getBackground());
		mv.getMainScene().render(r);
		return r.getImage();
	}

	/**
	 * Counts exact ARGB matches only, so a pixel blended or tinted to a nearby colour is not
	 * counted as edge colour.
	 */
	private static int count(BufferedImage img, Color c) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == c.getRGB()) n++;
		return n;
	}

	@Test
	void boxModelShowsRegionFacesAndEdgesFollowsSelectionAndFilters() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		ModelView mv = (ModelView) app.getActiveView();
		ObvaLioDoc doc = app.getDocument();
		Gui.edt(() -> {
			// The values 0 and -10 become the top and bottom of the box, as the bounds checks show
			// (min z -10, max x 100); the views are updated in the same event-thread task so the
			// scene holds the box before its bounds are read.
			doc.getModelMgr().setBoundary(0, 0, 100, 50, new ValueConst(0), new ValueConst(-10));
			doc.updateViews();
			return null;
		});
		assertEquals(-10, mv.getMainScene().getBounds().getMin().z, 1e-9);
		assertEquals(100, mv.getMainScene().getBounds().getMax().x, 1e-9);

		// from the top: the region's colour inside, the edges around it
		LayerRegion rgn = doc.getModelMgr().getLayers().get(0).getRegions(doc).get(0);
		// The expected face colour is asked of the default colour source for this view and region,
		// so the test follows whatever colour that source picks.
		Color face = ColorSources.DEF_FACE_COLOR_SRC.get(mv, rgn);
		Color edge = mv.getColors().getColor(ObvaLioColors.EDGE_COLOR);
		mv.resetCamera(mv.getResetDirs()[1]);
		BufferedImage top = draw(mv);
		assertEquals(face.getRGB(), top.getRGB(100, 100));
		// More than 300 edge-coloured pixels in a 40000-pixel image means the outline is drawn
		// around the face.
		assertTrue(count(top, edge) > 300);

		// the selected region is tinted with the selection colour
		Gui.edt(() -> doc.getSelection().add(rgn));
		// Removing the region from the selection must bring back the exact face colour, so no tint
		// is left behind.
		assertNotEquals(face.getRGB(), draw(mv).getRGB(100, 100));
		Gui.edt(() -> doc.getSelection().remove(rgn));
		assertEquals(face.getRGB(), draw(mv).getRGB(100, 100));

		// View > Show Layer Sides off: from the front only the edge-on top and bottom are left
		mv.resetCamera(mv.getResetDirs()[2]);
		assertEquals(face.getRGB(), draw(mv).getRGB(100, 100));
		JMenuBar bar = app.getMainFrame().getJMenuBar();
		// The View menu is taken as the last menu of the bar, and the check box is found by its
		// exact text among all components of its popup.
		JMenu view = bar.getMenu(bar.getMenuCount() - 1);
		JCheckBoxMenuItem sides = (JCheckBoxMenuItem) Gui.all(view.getPopupMenu()).stream()
				.filter(c -> c instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) c).getText().equals("Show Layer Sides"))
				.findFirst().get();
		assertTrue(sides.isSelected());
		// Clicking the menu item on the event thread runs its own action, so the next check proves
		// the item is wired to the view's layer-sides filter.
		Gui.edt(() -> {sides.doClick(); return null;});
		assertFalse(mv.isVisible(ModelDisp.LayerSidesFltr.class));
		assertEquals(mv.getBackground().getRGB(), draw(mv).getRGB(100, 100));
		// edges off: nothing in edge colour
		Gui.edt(() -> {mv.setVisible(ModelDisp.EdgesFltr.class, false); return null;});
		assertEquals(0, count(draw(mv), edge));
		// Disposing the frame keeps this application's window from outliving the test.
		app.getMainFrame().dispose();
	}

	@Test
	void screenshotOfANewModelHoldsTheModel() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		Gui.edt(() -> {app.getMainFrame().setVisible(true); return null;});
		// The OK press is queued before newFile, so a modal dialog raised by it gets answered
		// instead of blocking the event thread.
		Gui.clickLater("OK");
		Gui.edt(() -> {app.newFile(); return null;});
		File f = dir.resolve("shot").toFile();
		// The chooser is answered with a name lacking the extension; the image is then read from
		// that name plus ".png".
		Gui.chooseLater(f);
		Gui.edt(() -> {Actions.SCREENSHOT.actionPerformed(null); return null;});
		BufferedImage img = ImageIO.read(new File(f.getPath() + ".png"));
		int bg = Color.WHITE.getRGB(), n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) != bg) n++;
		// At least a tenth of the pixels must differ from white; for an 800 by 600 image that is
		// more than 48000.
		assertTrue(n > img.getWidth() * img.getHeight() / 10, n + " model pixels");

		// into a missing folder: a message, and no trace on stderr
		StringBuilder said = new StringBuilder();
		// The outer handler answers the file chooser with a path in a folder that does not exist;
		// the inner one, set up while the chooser is open, records the message that follows and
		// closes it with OK.
		Gui.onDialog(d -> {
			Gui.onDialog(m -> {
				said.append(Gui.find(m, javax.swing.JOptionPane.class).getMessage());
				Gui.button(m, "OK").doClick();
			});
			Gui.find(d, javax.swing.JFileChooser.class).setSelectedFile(dir.resolve("missing/shot.png").toFile());
			Gui.find(d, javax.swing.JFileChooser.class).approveSelection();
		});
		// stderr is sent to a buffer only while the action runs and restored in finally, so a
		// failing action cannot leave System.err redirected.
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(err, true));
		try {
			Gui.edt(() -> {Actions.SCREENSHOT.actionPerformed(null); return null;});
		} finally {
			System.setErr(stderr);
		}
		assertTrue(said.toString().startsWith("Unable to write " + dir.resolve("missing/shot.png")), said.toString());
		// An empty buffer shows the failed write printed nothing, such as a stack trace, to
		// stderr.
		assertEquals("", err.toString());
		app.getMainFrame().dispose();
	}
}
