// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): writes what RenderPanels show to an image file.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

public class nb3dUtil {
	/**
	 * Paints each panel into its bounds (on-screen units, scaled so that all bounds fill
	 * width x height) over bg, or renderComp's background when bg is null, and writes the image in
	 * the format named by the file's extension (PNG when none). Returns false when no writer takes it.
	 */
	public static boolean takeScreenshot(String filename, int width, int height, Color bg, Component renderComp,
			List<RenderPanel> panels, List<Rectangle> bounds) throws IOException {
		Rectangle all = new Rectangle(bounds.get(0));
		for (Rectangle r : bounds)
			all.add(r);
		double sx = (double)width / all.width, sy = (double)height / all.height;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg != null ? bg : renderComp.getBackground());
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < panels.size(); i++) {
			Rectangle r = bounds.get(i);
			Graphics2D pg = (Graphics2D)g.create((int)Math.round((r.x - all.x) * sx), (int)Math.round((r.y - all.y) * sy),
					(int)Math.round(r.width * sx), (int)Math.round(r.height * sy));
			panels.get(i).paintContent(pg, (int)Math.round(r.width * sx), (int)Math.round(r.height * sy));
			pg.dispose();
		}
		g.dispose();
		int dot = filename.lastIndexOf('.');
		try (OutputStream out = new FileOutputStream(filename)) { // a failure is its message alone
			return ImageIO.write(img, dot < 0 ? "png" : filename.substring(dot + 1), out);
		}
	}
}
