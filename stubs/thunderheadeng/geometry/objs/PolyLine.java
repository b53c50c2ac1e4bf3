// Stand-in for the maker's thunderheadeng geometry library: an open chain of segments.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public class PolyLine implements IGeom {
	private static final long serialVersionUID = 1L;

	private final Point3d[] d_pts;

	public PolyLine(Point3d[] pts) {
		d_pts = pts.clone();
	}

	public Point3d[] getPoints() {
		return d_pts;
	}
}
