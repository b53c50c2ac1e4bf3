/*
 * Collects line segments once each, whichever way round they are added, and turns them into one
 * GeomGroup of LineSegs in the order each segment was first added.
 */
package obvalio.gui.modelview.displays;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;

/** Collects line segments, each once whichever way round it is added, into one geometry. */
public class MeshBuilder {
	private final Set<List<Point3d>> d_segs = new LinkedHashSet<>();

	public void add(Point3d a, Point3d b) {
		// Orders the ends by x, then y, then z, so that (1,0,0)-(0,0,0) and (0,0,0)-(1,0,0) both
		// give the key [(0,0,0),(1,0,0)].
		boolean ab = a.x < b.x || a.x == b.x && (a.y < b.y || a.y == b.y && a.z <= b.z);
		d_segs.add(ab ? List.of(a, b) : List.of(b, a));
	}

	public IGeom build() {
		List<IGeom> segs = new ArrayList<>();
		for (List<Point3d> k : d_segs) segs.add(new LineSeg(k.get(0), k.get(1)));
		return new GeomGroup(segs);
	}
}
