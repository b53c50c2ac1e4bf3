// Stand-in for the maker's thunderheadeng nmt (non-manifold topology) library: a straight edge of a
// Model shared by the faces around it; its ids are those of all those faces.
package thunderheadeng.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class Edge implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d d_a;
	private final Point3d d_b;
	private int[] d_ids = new int[0];
	final List<Face> d_faces = new ArrayList<>();

	Edge(Point3d a, Point3d b) {
		d_a = a;
		d_b = b;
	}

	boolean joins(Point3d a, Point3d b) {
		return d_a.equals(a) && d_b.equals(b) || d_a.equals(b) && d_b.equals(a);
	}

	void addFace(Face f) {
		d_faces.add(f);
		for (int id : f.getIds()) {
			boolean known = false;
			for (int i : d_ids) known |= i == id;
			if (!known) d_ids = NmtUtil.append(d_ids, new int[] {id});
		}
	}

	public int[] getIds() {
		return d_ids.clone();
	}

	public Point3d[] getVerts() {
		return new Point3d[] {new Point3d(d_a), new Point3d(d_b)};
	}
}
