/*
 * Turns XYZ point, contour and DXF files into MeshSpec arrays of points and triangle index
 * triples. Each reader loads the whole file as lines and collects Point3d lists. Scattered points
 * go to the shared Delaunay step; DXF 3DFACE triangles are indexed as given. Unreadable files
 * surface as UncheckedIOException, and parse problems report a 1-based line number through bad.
 */
package obvalio.value;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.vecmath.Point3d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

import thunderheadeng.io.ExampleFileFilter;

/**
 * Readers of surface files. A file that cannot be read as its kind gives an
 * IllegalArgumentException naming the line, never an empty surface.
 */
public class Loaders {
	/** Points and the triangles joining them, three point indices each. */
	public static class MeshSpec {
		public final Point3d[] points;
		/**
		 * Three entries per triangle, each an index into points, so the length is always a
		 * multiple of three.
		 */
		public final int[] tris;

		MeshSpec(Point3d[] points, int[] tris) {
			this.points = points;
			this.tris = tris;
		}
	}

	/** Reads one kind of file into surfaces. */
	public static abstract class MeshInputGenerator {
		private final ExampleFileFilter d_filter;

		MeshInputGenerator(String ext, String desc) {
			d_filter = new ExampleFileFilter(ext, desc);
		}

		public FileFilter getFileFilter() {
			return d_filter;
		}

		public abstract MeshSpec[] getMeshSpecs(String path);
	}

	/** Scattered points, one "x y z" a line (spaces or commas), triangulated (Delaunay). */
	public static class XyzMig extends MeshInputGenerator {
		public XyzMig() {
			super("xyz", "XYZ points");
		}

		@Override
		public MeshSpec[] getMeshSpecs(String path) {
			List<String> ls = read(path);
			List<Point3d> pts = new ArrayList<>();
			// Blank and # lines are skipped; any other line must hold exactly three numbers.
			for (int i = 0; i < ls.size(); i++) {
				double[] v = numbers(path, i, ls.get(i));
				if (v == null) continue;
				if (v.length != 3) throw bad(path, i, "expected x y z");
				pts.add(new Point3d(v));
			}
			return new MeshSpec[]{ triangulate(path, pts) };
		}
	}

	/**
	 * Contour lines: each starts with a line holding its elevation alone, followed by its
	 * points, one "x y" a line. All points are triangulated (Delaunay).
	 */
	public static class ContourMig extends MeshInputGenerator {
		public ContourMig() {
			super("ctr", "Contour lines");
		}

		@Override
		public MeshSpec[] getMeshSpecs(String path) {
			List<String> ls = read(path);
			List<Point3d> pts = new ArrayList<>();
			// Null until the first one-number line, so an x y line before any elevation is an
			// error.
			Double elev = null;
			for (int i = 0; i < ls.size(); i++) {
				double[] v = numbers(path, i, ls.get(i));
				if (v == null) continue;
				// A line "120" sets elev to 120, then "5 7" adds (5, 7, 120); three numbers on a
				// line always fail.
				if (v.length == 1)
					elev = v[0];
				else if (v.length == 2 && elev != null)
					pts.add(new Point3d(v[0], v[1], elev));
				else
					throw bad(path, i, elev == null ? "expected an elevation" : "expected x y or an elevation");
			}
			return new MeshSpec[]{ triangulate(path, pts) };
		}
	}

	/**
	 * DXF surfaces: the triangles of 3DFACE entities, and the points of polylines (LWPOLYLINE at
	 * its elevation, POLYLINE vertices) triangulated (Delaunay).
	 */
	public static class DxfMig extends MeshInputGenerator {
		public DxfMig() {
			super("dxf", "DXF surface");
		}

		@Override
		public MeshSpec[] getMeshSpecs(String path) {
			List<String> ls = read(path);
			// DXF alternates a group code line and a value line, so an odd line count leaves a
			// code with no value.
			if (ls.size() % 2 != 0) throw bad(path, ls.size() - 1, "group code without a value");
			// facePts holds triangles three points at a time, linePts finished polyline points,
			// cur the points of the entity being read.
			List<Point3d> facePts = new ArrayList<>(), linePts = new ArrayList<>(), cur = new ArrayList<>();
			String ent = "";
			double[] face = null;
			// elev is an LWPOLYLINE's code 38 elevation; vertElev is a POLYLINE's code 30 value,
			// added to each of its VERTEX points.
			double elev = 0, vertElev = 0;
			// Runs one step past the end, where code 0 and "EOF" stand in for a final entity start
			// so the last entity is flushed.
			for (int i = 0; i <= ls.size(); i += 2) {
				int code;
				try {
					code = i == ls.size() ? 0 : Integer.parseInt(ls.get(i).trim());
				} catch (NumberFormatException e) {
					throw bad(path, i, "expected a group code");
				}
				String val = i == ls.size() ? "EOF" : ls.get(i + 1).trim();
				if (code == 0) { // the entity before ends
					// A fourth corner equal to the third makes one triangle; otherwise the quad
					// splits into corners (0,1,2) and (0,2,3).
					if (face != null) {
						Point3d[] q = new Point3d[4];
						for (int k = 0; k < 4; k++) q[k] = new Point3d(face[3 * k], face[3 * k + 1], face[3 * k + 2]);
						facePts.add(q[0]); facePts.add(q[1]); facePts.add(q[2]);
						if (!q[3].equals(q[2])) { facePts.add(q[0]); facePts.add(q[2]); facePts.add(q[3]); }
					}
					// Each finished point's z is offset: VERTEX points by vertElev, others by
					// elev.
					for (Point3d p : cur) { p.z += ent.equals("VERTEX") ? vertElev : elev; linePts.add(p); }
					cur.clear();
					ent = val;
					face = ent.equals("3DFACE") ? new double[12] : null;
					// Elevations reset at each new polyline so one entity's value does not carry
					// into the next.
					if (ent.equals("LWPOLYLINE") || ent.equals("POLYLINE")) elev = 0;
					if (ent.equals("POLYLINE")) vertElev = 0;
					// A VERTEX holds one point, which codes 10, 20 and 30 fill.
					if (ent.equals("VERTEX")) cur.add(new Point3d());
					continue;
				}
				boolean coord = code >= 10 && code <= 38;
				double d = 0;
				// Only coordinate codes inside a face, vertex or polyline are parsed, so other
				// entities' coordinate values need not be numbers.
				if (coord && (face != null || !cur.isEmpty() || ent.endsWith("POLYLINE"))) {
					try {
						d = Double.parseDouble(val);
					} catch (NumberFormatException e) {
						throw bad(path, i + 1, "expected a number");
					}
				}
				// Code digits give corner code%10 and axis code/10-1: code 21 lands in slot
				// 1*3+2-1 = 4, corner 1's y.
				if (face != null && code % 10 <= 3 && code < 40 && code >= 10)
					face[(code % 10) * 3 + code / 10 - 1] = d;
				else if (ent.equals("LWPOLYLINE") && code == 38) elev = d;
				else if (ent.equals("LWPOLYLINE") && code == 10) cur.add(new Point3d(d, 0, 0));
				else if (ent.equals("LWPOLYLINE") && code == 20 && !cur.isEmpty()) cur.get(cur.size() - 1).y = d;
				else if (ent.equals("POLYLINE") && code == 30) vertElev = d;
				else if (ent.equals("VERTEX") && code >= 10 && code <= 30 && code % 10 == 0) {
					Point3d p = cur.get(0);
					if (code == 10) p.x = d; else if (code == 20) p.y = d; else p.z = d;
				}
			}
			List<MeshSpec> out = new ArrayList<>();
			if (!facePts.isEmpty()) {
				// Equal Point3d corners across faces share one index, each point stored once.
				Map<Point3d, Integer> index = new HashMap<>();
				List<Point3d> pts = new ArrayList<>();
				int[] tris = new int[facePts.size()];
				for (int k = 0; k < tris.length; k++)
					tris[k] = index.computeIfAbsent(facePts.get(k), p -> { pts.add(p); return pts.size() - 1; });
				out.add(new MeshSpec(pts.toArray(new Point3d[0]), tris));
			}
			if (!linePts.isEmpty())
				out.add(triangulate(path, linePts));
			if (out.isEmpty())
				throw new IllegalArgumentException(path + ": no 3DFACE or polyline found");
			return out.toArray(new MeshSpec[0]);
		}
	}

	private static List<String> read(String path) {
		try {
			return Files.readAllLines(Paths.get(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The numbers on line i, or null for a blank or # comment line. */
	private static double[] numbers(String path, int i, String line) {
		String s = line.trim();
		if (s.isEmpty() || s.startsWith("#")) return null;
		// Splits on runs of whitespace and commas, so "1, 2  3" gives three numbers.
		String[] parts = s.split("[\\s,]+");
		double[] v = new double[parts.length];
		try {
			for (int k = 0; k < v.length; k++) v[k] = Double.parseDouble(parts[k]);
		} catch (NumberFormatException e) {
			throw bad(path, i, "expected numbers");
		}
		return v;
	}

	private static IllegalArgumentException bad(String path, int i, String what) {
		// i counts from 0, so it is reported plus one.
		return new IllegalArgumentException(path + ": line " + (i + 1) + ": " + what);
	}

	private static MeshSpec triangulate(String path, List<Point3d> pts) {
		List<Coordinate> sites = new ArrayList<>();
		for (Point3d p : pts) sites.add(new Coordinate(p.x, p.y, p.z));
		DelaunayTriangulationBuilder b = new DelaunayTriangulationBuilder();
		b.setSites(sites);
		Geometry g = b.getTriangles(new GeometryFactory());
		// No triangles come back when the points give no triangle, such as fewer than three or all
		// on one line.
		if (g.getNumGeometries() == 0)
			throw new IllegalArgumentException(path + ": fewer than three points off one line");
		// JTS Coordinate equality compares x and y only, so corners at the same x-y share one
		// index and keep the z first met.
		Map<Coordinate, Integer> index = new HashMap<>();
		List<Point3d> out = new ArrayList<>();
		int[] tris = new int[3 * g.getNumGeometries()];
		for (int t = 0; t < g.getNumGeometries(); t++) {
			Coordinate[] cs = g.getGeometryN(t).getCoordinates();
			for (int k = 0; k < 3; k++)
				tris[3 * t + k] = index.computeIfAbsent(cs[k], c -> { out.add(new Point3d(c.x, c.y, c.getZ())); return out.size() - 1; });
		}
		return new MeshSpec(out.toArray(new Point3d[0]), tris);
	}
}
