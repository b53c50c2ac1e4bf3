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
		return IPolygon.of(d_loop);
	}
}
