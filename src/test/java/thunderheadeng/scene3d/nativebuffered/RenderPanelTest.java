package thunderheadeng.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;

class RenderPanelTest {

	/** A triangle (0,0,0)-(10,0,0)-(0,10,0) in red, and an edge from (0,0,1) to (10,10,1) in blue. */
	private static RenderPanel panel() {
		IPolygon tri = new IPolygon() {
			final Point3d[] pts = { new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(0, 10, 0) };
			public int getNumLoops() { return 1; }
			public int getNumPoints(int loop) { return 3; }
			public Point3d getPoint(int loop, int i) { return pts[i]; }
		};
		RenderPanel panel = new RenderPanel();
		panel.setBackground(Color.WHITE);
		panel.getScene().addObjects(display(tri, new IPrimProps.Face(Color.RED, null, 0)),
			display(new GeomGroup(List.<IGeom>of(new LineSeg(new Point3d(0, 0, 1), new Point3d(10, 10, 1)))),
				new IPrimProps.Edge(Color.BLUE, 2, IPrimProps.DEF_STIPPLE, 0)));
		panel.getCamera().reset(panel.getScene().getBounds(), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0));
		return panel;
	}

	private static GeomDisplay display(IGeom geom, IPrimProps props) {
		return new GeomDisplay(new DisplayProps(Color.YELLOW), new IDisplayableGeomSrc() {
			public boolean isVisible() { return true; }
			public DisplayGeom getDisplayGeom() { return new DisplayGeom(geom, new UniformProps(props)); }
		});
	}

	@Test
	void paintsTriangleAndLineThenScreenshot(@TempDir Path dir) throws Exception {
		RenderPanel panel = panel();
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		panel.paintContent(g, 100, 100);
		// The 10x10 frame spans 95 px from (2.5, 2.5): model (2,5) is at pixel (21, 50)
		assertEquals(Color.RED.getRGB(), img.getRGB(21, 50));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(50, 50));
		assertEquals(Color.WHITE.getRGB(), img.getRGB(80, 30));

		// The screenshot paints the same at twice the size, through a layout
		RenderPanel shot = new RenderPanel();
		shot.setLayoutManager(panel::paintScene);
		File file = dir.resolve("view.png").toFile();
		assertTrue(nb3dUtil.takeScreenshot(file.getPath(), 200, 200, null, panel, List.of(shot),
			List.of(new Rectangle(0, 0, 100, 100))));
		BufferedImage png = ImageIO.read(file);
		assertEquals(200, png.getWidth());
		assertEquals(Color.RED.getRGB(), png.getRGB(42, 100));
		assertEquals(Color.BLUE.getRGB(), png.getRGB(100, 100));
	}
}
