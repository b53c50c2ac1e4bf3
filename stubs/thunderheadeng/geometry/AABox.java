// Stand-in for the maker's thunderheadeng geometry library: an axis-aligned box.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class AABox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d d_min, d_max;

	public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		d_min = new Point3d(minX, minY, minZ);
		d_max = new Point3d(maxX, maxY, maxZ);
	}

	/** The bounds of the points. */
	public AABox(Point3d[] pts) {
		d_min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		d_max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Point3d p : pts) {
			d_min.set(Math.min(d_min.x, p.x), Math.min(d_min.y, p.y), Math.min(d_min.z, p.z));
			d_max.set(Math.max(d_max.x, p.x), Math.max(d_max.y, p.y), Math.max(d_max.z, p.z));
		}
	}

	public Point3d getMin() {
		return new Point3d(d_min);
	}

	public Point3d getMax() {
		return new Point3d(d_max);
	}

	public Point3d getCenter() {
		Point3d c = new Point3d(d_min);
		c.interpolate(d_max, 0.5);
		return c;
	}
}
