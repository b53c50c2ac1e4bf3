// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): a small software z-buffer that fills polygons and draws lines in flat colours, or only collects their bounds.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class FlatRenderer {
	/** Depth (in pixels) by which lines win over the faces they lie on. */
	private static final double LINE_BIAS = 2;

	private final Camera d_cam;
	private final int d_w, d_h;
	private final BufferedImage d_img;
	private final int[] d_rgb;
	private final float[] d_z;
	private final double[] d_p = new double[3];
	private Point3d d_min, d_max;

	/** Draws through cam into a w x h image filled with bg. */
	public FlatRenderer(Camera cam, int w, int h, Color bg) {
		d_cam = cam;
		d_w = Math.max(w, 1);
		d_h = Math.max(h, 1);
		d_img = new BufferedImage(d_w, d_h, BufferedImage.TYPE_INT_RGB);
		d_rgb = ((DataBufferInt)d_img.getRaster().getDataBuffer()).getData();
		Arrays.fill(d_rgb, bg.getRGB());
		d_z = new float[d_w * d_h];
		Arrays.fill(d_z, Float.NEGATIVE_INFINITY);
	}

	/** Collects only the bounds of what it is handed. */
	public FlatRenderer() {
		d_cam = null;
		d_w = d_h = 0;
		d_img = null;
		d_rgb = null;
		d_z = null;
	}

	public BufferedImage getImage() {
		return d_img;
	}

	/** Bounds of all points handed so far, null if none. */
	public AABox getBounds() {
		return d_min == null ? null : new AABox(new Point3d[] { d_min, d_max });
	}

	/** Fills a planar polygon (outer loop then holes, even-odd), pushed back by offset pixels of depth. */
	public void polygon(Point3d[][] loops, Color c, int offset) {
		if (d_img == null) {
			for (Point3d[] loop : loops)
				for (Point3d p : loop)
					grow(p);
			return;
		}
		double[][][] scr = new double[loops.length][][];
		double nx = 0, ny = 0, nz = 0;
		double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (int l = 0; l < loops.length; l++) {
			int n = loops[l].length;
			scr[l] = new double[n][];
			for (int i = 0; i < n; i++) {
				d_cam.project(loops[l][i], d_w, d_h, d_p);
				scr[l][i] = d_p.clone();
				ymin = Math.min(ymin, d_p[1]);
				ymax = Math.max(ymax, d_p[1]);
			}
			// Newell's normal of the projected polygon gives its depth plane
			for (int i = 0; i < n; i++) {
				double[] a = scr[l][i], b = scr[l][(i + 1) % n];
				nx += (a[1] - b[1]) * (a[2] + b[2]);
				ny += (a[2] - b[2]) * (a[0] + b[0]);
				nz += (a[0] - b[0]) * (a[1] + b[1]);
			}
		}
		if (scr.length == 0 || scr[0].length < 3 || Math.abs(nz) <= 1e-9 * (Math.abs(nx) + Math.abs(ny)))
			return;
		double[] o = scr[0][0];
		int rgb = c.getRGB();
		double[] xs = new double[16];
		int y0 = Math.max(0, (int)Math.floor(ymin)), y1 = Math.min(d_h - 1, (int)Math.ceil(ymax));
		for (int py = y0; py <= y1; py++) {
			double sy = py + 0.5;
			int crossings = 0;
			for (double[][] loop : scr) {
				for (int i = 0; i < loop.length; i++) {
					double[] a = loop[i], b = loop[(i + 1) % loop.length];
					if ((a[1] <= sy) != (b[1] <= sy)) {
						if (crossings == xs.length)
							xs = Arrays.copyOf(xs, 2 * crossings);
						xs[crossings++] = a[0] + (sy - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
					}
				}
			}
			Arrays.sort(xs, 0, crossings);
			for (int k = 0; k + 1 < crossings; k += 2) {
				int from = Math.max(0, (int)Math.ceil(xs[k] - 0.5));
				int to = Math.min(d_w - 1, (int)Math.ceil(xs[k + 1] - 0.5) - 1);
				for (int px = from; px <= to; px++) {
					double z = o[2] - (nx * (px + 0.5 - o[0]) + ny * (sy - o[1])) / nz;
					plot(px, py, z - offset, rgb);
				}
			}
		}
	}

	/** Draws a line width pixels wide; pixel i along it is drawn when bit i % 16 of stipple is set. */
	public void line(Point3d a, Point3d b, Color c, int width, int stipple, int offset) {
		if (d_img == null) {
			grow(a);
			grow(b);
			return;
		}
		d_cam.project(a, d_w, d_h, d_p);
		double ax = d_p[0], ay = d_p[1], az = d_p[2];
		d_cam.project(b, d_w, d_h, d_p);
		int steps = (int)Math.ceil(Math.max(Math.abs(d_p[0] - ax), Math.abs(d_p[1] - ay)));
		int rgb = c.getRGB(), lo = -(width - 1) / 2, hi = width / 2;
		for (int s = 0; s <= steps; s++) {
			if ((stipple >> (s % 16) & 1) == 0)
				continue;
			double t = steps == 0 ? 0 : (double)s / steps;
			int x = (int)Math.floor(ax + t * (d_p[0] - ax)), y = (int)Math.floor(ay + t * (d_p[1] - ay));
			double z = az + t * (d_p[2] - az) + LINE_BIAS + offset;
			for (int ox = lo; ox <= hi; ox++)
				for (int oy = lo; oy <= hi; oy++)
					plot(x + ox, y + oy, z, rgb);
		}
	}

	private void plot(int x, int y, double z, int rgb) {
		if (x < 0 || y < 0 || x >= d_w || y >= d_h)
			return;
		int i = y * d_w + x;
		if (z > d_z[i]) {
			d_z[i] = (float)z;
			d_rgb[i] = rgb;
		}
	}

	private void grow(Point3d p) {
		if (d_min == null) {
			d_min = new Point3d(p);
			d_max = new Point3d(p);
		}
		d_min.set(Math.min(d_min.x, p.x), Math.min(d_min.y, p.y), Math.min(d_min.z, p.z));
		d_max.set(Math.max(d_max.x, p.x), Math.max(d_max.y, p.y), Math.max(d_max.z, p.z));
	}
}
