// Stand-in for the maker's thunderheadeng nmt (non-manifold topology) library: a planar polygon of a
// Model between a back and a front region, tagged with the ids of the model objects it belongs to.
package thunderheadeng.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IPolygon;

public class Face implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int[] d_ids;
	private final Region d_back;
	private final Region d_front;
	private final Point3d[] d_loop;
	final List<Edge> d_edges = new ArrayList<>();

	Face(int[] ids, Region back, Region front, Point3d[] loop) {
		d_ids = ids;
		d_back = back;
		d_front = front;
		d_loop = loop;
	}

	public int[] getIds() {
		return d_ids.clone();
	}

	public Region getBackRgn() {
		return d_back;
	}

	public Region getFrontRgn() {
		return d_front;
	}

	/** The face's outline as a one-loop polygon. */
	public IPolygon getGeometry() {
		return new Outline(d_loop);
	}

	private static class Outline implements IPolygon {
		private static final long serialVersionUID = 1L;

		private final Point3d[] d_pts;

		Outline(Point3d[] pts) {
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
