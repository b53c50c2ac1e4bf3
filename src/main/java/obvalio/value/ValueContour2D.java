/*
 * Interpolates a surface over a triangle mesh: getValue(x, y) blends the three corner values of
 * the first triangle holding the point, weighted barycentrically, and the no-argument getValue
 * averages the point values. extendBoundary unions the triangles with JTS, subtracts them from a
 * rectangle, triangulates the leftover gap and returns a new surface that keeps the old triangles
 * first and appends the gap triangles.
 */
package obvalio.value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

/**
 * A surface read from a file: values at points joined by triangles, interpolated linearly in the
 * triangle that holds (x, y); NaN outside every triangle.
 */
public class ValueContour2D extends Value {
	private static final long serialVersionUID = 1L;

	private final String d_filename;
	private final Point2d[] d_xy;
	private final int[] d_tris; // three point indices per triangle
	private final double[] d_z;

	public ValueContour2D(String filename, Point2d[] xy, int[] tris, double[] z) {
		d_filename = filename;
		d_xy = xy;
		d_tris = tris;
		d_z = z;
	}

	@Override
	public double getValue(double x, double y) {
		for (int t = 0; t < d_tris.length; t += 3) {
			Point2d a = d_xy[d_tris[t]], b = d_xy[d_tris[t + 1]], c = d_xy[d_tris[t + 2]];
			// det is twice the signed area, so a zero-area triangle is skipped and the weights
			// never divide by zero. Example: a=(0,0), b=(1,0), c=(0,1) and point (0.25, 0.25) give
			// det 1, l1 0.5, l2 0.25, l3 0.25.
			double det = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
			if (det == 0) continue;
			double l1 = ((b.y - c.y) * (x - c.x) + (c.x - b.x) * (y - c.y)) / det;
			double l2 = ((c.y - a.y) * (x - c.x) + (a.x - c.x) * (y - c.y)) / det;
			// The small negative tolerance lets a point on an edge or corner count as inside
			// despite rounding; the first triangle that passes wins.
			double l3 = 1 - l1 - l2, eps = -1e-9;
			if (l1 >= eps && l2 >= eps && l3 >= eps)
				return l1 * d_z[d_tris[t]] + l2 * d_z[d_tris[t + 1]] + l3 * d_z[d_tris[t + 2]];
		}
		return Double.NaN;
	}

	/** The mean of the point values. */
	@Override
	public double getValue() {
		double s = 0;
		for (double z : d_z) s += z;
		return s / d_z.length;
	}

	/**
	 * This surface grown to cover the rectangle: the gap between it and the rectangle is
	 * triangulated, each new corner taking the value of the nearest point.
	 */
	public Value extendBoundary(double x0, double y0, double x1, double y1) {
		GeometryFactory gf = new GeometryFactory();
		List<Geometry> tris = new ArrayList<>();
		for (int t = 0; t < d_tris.length; t += 3) {
			Coordinate[] cs = new Coordinate[4];
			for (int k = 0; k < 4; k++) {
				// k % 3 repeats the first corner as the fourth coordinate, closing the ring as a
				// JTS polygon requires.
				Point2d p = d_xy[d_tris[t + k % 3]];
				cs[k] = new Coordinate(p.x, p.y);
			}
			tris.add(gf.createPolygon(cs));
		}
		// Envelope takes the x bounds, then the y bounds; an empty difference means the mesh
		// already covers the rectangle.
		Geometry gap = gf.toGeometry(new Envelope(x0, x1, y0, y1)).difference(UnaryUnionOp.union(tris, gf));
		if (gap.isEmpty())
			return this;
		Geometry fill = ConstrainedDelaunayTriangulator.triangulate(gap);

		Map<Coordinate, Integer> index = new HashMap<>();
		List<Point2d> xy = new ArrayList<>();
		List<Double> z = new ArrayList<>();
		for (int i = 0; i < d_xy.length; i++) {
			// putIfAbsent keeps the first index when two points share x and y, so gap corners that
			// lie on old points reuse them.
			index.putIfAbsent(new Coordinate(d_xy[i].x, d_xy[i].y), i);
			xy.add(d_xy[i]);
			z.add(d_z[i]);
		}
		int n = fill.getNumGeometries();
		int[] t = java.util.Arrays.copyOf(d_tris, d_tris.length + 3 * n);
		for (int g = 0; g < n; g++) {
			Coordinate[] cs = fill.getGeometryN(g).getCoordinates();
			for (int k = 0; k < 3; k++) {
				Coordinate c = new Coordinate(cs[k].x, cs[k].y);
				Integer i = index.get(c);
				if (i == null) {
					index.put(c, i = xy.size());
					xy.add(new Point2d(c.x, c.y));
					// getValue runs on the original mesh: a corner on it takes the interpolated
					// value, and a corner outside takes the value of the nearest original point.
					double v = getValue(c.x, c.y);
					z.add(Double.isNaN(v) ? d_z[nearest(c.x, c.y)] : v);
				}
				t[d_tris.length + 3 * g + k] = i;
			}
		}
		return new ValueContour2D(d_filename, xy.toArray(new Point2d[0]), t,
				z.stream().mapToDouble(Double::doubleValue).toArray());
	}

	/**
	 * Linear scan by squared distance; on a tie the earlier index is kept.
	 */
	private int nearest(double x, double y) {
		int best = 0;
		for (int i = 1; i < d_xy.length; i++)
			if (d_xy[i].distanceSquared(new Point2d(x, y)) < d_xy[best].distanceSquared(new Point2d(x, y)))
				best = i;
		return best;
	}

	/** The file the surface was read from. */
	@Override
	public String toString() {
		return d_filename;
	}
}
