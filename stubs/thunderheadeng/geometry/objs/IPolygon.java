// Stand-in for the maker's thunderheadeng geometry library: a planar polygon of one or more loops (outer loop, then holes).
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public interface IPolygon extends IGeom {
	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int i);

	/** A polygon of the one loop. */
	static IPolygon of(Point3d[] loop) {
		return new Loop(loop);
	}

	class Loop implements IPolygon {
		private static final long serialVersionUID = 1L;

		private final Point3d[] d_pts;

		Loop(Point3d[] pts) {
			d_pts = pts;
		}

		public int getNumLoops() {
			return 1;
		}

		public int getNumPoints(int loop) {
			return d_pts.length;
		}

		public Point3d getPoint(int loop, int i) {
			return new Point3d(d_pts[i]);
		}
	}
}
