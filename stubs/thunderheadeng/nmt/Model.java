// Stand-in for the maker's thunderheadeng nmt (non-manifold topology) library: faces and the edges
// they share, each face between two regions.
package thunderheadeng.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class Model implements Serializable {
	private static final long serialVersionUID = 1L;

	final List<Face> d_faces = new ArrayList<>();
	final List<Edge> d_edges = new ArrayList<>();

	/** Adds the polygon loop as a face; its sides join the edges already there with the same ends. */
	public Face addFace(int[] ids, Region back, Region front, Point3d... loop) {
		Face f = new Face(ids, back, front, loop);
		for (int i = 0; i < loop.length; i++) {
			Point3d a = loop[i], b = loop[(i + 1) % loop.length];
			Edge edge = null;
			for (Edge e : d_edges) if (e.joins(a, b)) edge = e;
			if (edge == null) d_edges.add(edge = new Edge(a, b));
			edge.addFace(f);
			f.d_edges.add(edge);
		}
		d_faces.add(f);
		return f;
	}
}
