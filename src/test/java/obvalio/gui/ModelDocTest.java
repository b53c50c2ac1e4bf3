/*
 * Checks how a TOUGH document builds and keeps its solid model. A new model made through the
 * boundary dialog has one layer and a box of six faces. A saved document with three surfaces reads
 * back with its layer name, bottom, layer-region links and materials.
 */
package obvalio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.core.Attributes;
import obvalio.model.ModelIds;
import obvalio.model.ModelMgr;
import obvalio.value.ValueConst;
import thunderheadeng.nmt.EdgeIterator;
import thunderheadeng.nmt.Face;
import thunderheadeng.nmt.FaceIterator;

class ModelDocTest {
	@TempDir
	Path dir;

	static int count(Iterable<?> it) {
		int n = 0;
		for (Object o : it) n++;
		return n;
	}

	static void type(java.awt.Container c, String field, String text) {
		for (java.awt.Component comp : Gui.all(c))
			if (comp instanceof JTextField && field.equals(comp.getName())) ((JTextField) comp).setText(text);
	}

	@Test
	void newAsksForTheBoundaryAndMakesOneLayer() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		Gui.onDialog(d -> {
			type(d, "X max", "500");
			// The default bottom is -100, as asserted below, so a top of -200 is refused.
			type(d, "Top elevation", "-200"); // below the bottom: refused
			// Queued before the first OK, so it catches the refusal, fixes the top and confirms
			// again.
			Gui.onDialog(err -> {
				Gui.button(err, "OK").doClick();
				type(d, "Top elevation", "10");
				Gui.button(d, "OK").doClick();
			});
			Gui.button(d, "OK").doClick();
		});
		Gui.edt(() -> {app.newFile(); return null;});

		ModelMgr mgr = app.getDocument().getModelMgr();
		assertTrue(mgr.isBoundaryDefined());
		assertEquals(1, mgr.getLayers().size());
		assertEquals(1, mgr.getLayers().get(0).getRegions(app.getDocument()).size());
		assertEquals(10, mgr.getTop().getValue());
		assertEquals(-100, mgr.getBottom().getValue());
		// a box: top, bottom and four sides, twelve edges
		assertEquals(6, count(FaceIterator.it(mgr.getModel())));
		assertEquals(12, count(EdgeIterator.it(mgr.getModel())));
		for (Face f : FaceIterator.it(mgr.getModel())) {
			// Every face has a layer region on exactly one side, and a boundary face never has one
			// in front.
			if (f.getIds()[0] == ModelIds.BOUNDARY) assertNull(mgr.getLayerRegion(f.getFrontRgn()));
			assertTrue(mgr.getLayerRegion(f.getBackRgn()) != null ^ mgr.getLayerRegion(f.getFrontRgn()) != null);
		}
		assertSame(mgr.getTop(), mgr.getObjectForId(ModelIds.FIRST_SURFACE));
	}

	@Test
	void saveAndOpenKeepBoundaryLayersAndAttributes() throws Exception {
		ObvaLio app = Gui.edt(() -> new ObvaLio(ObvaLioOptions.TOUGH));
		ToughDoc doc = new ToughDoc();
		// Three surfaces, at 5, 0 and -5, make two layers.
		doc.getModelMgr().setBoundary(0, 0, 10, 20, new ValueConst(5), new ValueConst(0), new ValueConst(-5));
		doc.getModelMgr().getLayers().get(1).setName("Base");
		Attributes mat = new Attributes();
		mat.add("Name", "Sand");
		doc.getMaterials().add(mat);
		Gui.edt(() -> {app.setDocument(doc, null); return null;});

		File f = dir.resolve("m.obv").toFile();
		Gui.chooseLater(f);
		assertTrue(Gui.edt(app::saveAs));
		Gui.chooseLater(f);
		Gui.edt(() -> {app.open(); return null;});

		ObvaLioDoc back = app.getDocument();
		assertNotSame(doc, back);
		ModelMgr mgr = back.getModelMgr();
		assertTrue(mgr.isBoundaryDefined());
		assertEquals("Base", mgr.getLayers().get(1).getName());
		assertEquals(-5, mgr.getBottom().getValue());
		// After reading back, region 1 of the model still belongs to the layer named Base.
		assertSame(mgr.getLayers().get(1), mgr.getLayerRegion(mgr.getModel().getLayerRegion(1)).getParentLayer());
		// 11 faces: the 6 faces of the box, plus the middle surface, plus 4 more from each side
		// being split in two.
		assertEquals(11, count(FaceIterator.it(mgr.getModel())));
		assertEquals("Sand", back.getMaterials().get(0).getString("Name"));
	}
}
