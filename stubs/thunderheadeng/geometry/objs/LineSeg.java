// Stand-in for the maker's thunderheadeng geometry library: a line segment.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public class LineSeg implements IGeom {
	private static final long serialVersionUID = 1L;

	private final Point3d d_p0, d_p1;

	public LineSeg(Point3d p0, Point3d p1) {
		d_p0 = new Point3d(p0);
		d_p1 = new Point3d(p1);
	}

	public Point3d getP0() {
		return d_p0;
	}

	public Point3d getP1() {
		return d_p1;
	}
}
