/*
 * Builds a layered mesh whose plan columns are the Voronoi cells of the sites, computed by JTS and
 * clipped to the rectangle. The constructor turns each cell polygon into a counter-clockwise ring
 * of shared vertex ids, stored under its site's index, and then pairs up the columns that share a
 * polygon edge. Cells are views made on demand from the mesh and an id, reading column id %
 * columns. Connections are rebuilt as a list on each call.
 */
package obvalio.mesh;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;

import obvalio.value.Value;
import thunderheadeng.util.UnorderedPair;

/**
 * A layered mesh whose columns are the Voronoi cells of x-y sites, clipped to a rectangle. Column
 * i is site i's cell; the cells' corners are the vertex columns, shared between neighbours.
 */
public class MeshVoronoi extends ALayeredMesh {
	private static final long serialVersionUID = 1L;

	private final Point2d[] d_sites;
	private final List<Point2d> d_verts = new ArrayList<>();
	/** The vertex columns of each column's polygon, counter-clockwise. */
	private final int[][] d_faces;
	/** The pairs of neighbouring columns: {column0, column1}, column0 < column1. */
	private final List<int[]> d_neighbours = new ArrayList<>();

	public MeshVoronoi(Rectangle2D rect, Point2d[] sites, Value[] zs) {
		super(zs);
		d_sites = sites.clone();
		// Maps each site's coordinate back to its index; a repeated site overwrites the earlier
		// index, leaving that column without a face.
		Map<Coordinate, Integer> siteIds = new HashMap<>();
		List<Coordinate> coords = new ArrayList<>();
		for (int i = 0; i < sites.length; ++i) {
			// The rectangle's edges are inside.
			if (sites[i].x < rect.getMinX() || sites[i].x > rect.getMaxX() || sites[i].y < rect.getMinY() || sites[i].y > rect.getMaxY())
				throw new IllegalArgumentException("Site " + i + " is outside the rectangle");
			Coordinate c = new Coordinate(sites[i].x, sites[i].y);
			siteIds.put(c, i);
			coords.add(c);
		}
		VoronoiDiagramBuilder vb = new VoronoiDiagramBuilder();
		vb.setSites(coords);
		vb.setClipEnvelope(new Envelope(rect.getMinX(), rect.getMaxX(), rect.getMinY(), rect.getMaxY()));
		Geometry diagram = vb.getDiagram(new GeometryFactory());

		d_faces = new int[sites.length][];
		// Corners closer than this are one vertex column.
		double tol = 1e-9 * Math.hypot(rect.getWidth(), rect.getHeight());
		// Keys a corner by its offsets from the rectangle's minimum corner in units of tol, with y
		// in the low 31 bits and x above. An offset is at most the width or height, so offset /
		// tol is at most 1e9 and fits in 31 bits.
		Map<Long, Integer> vertIds = new HashMap<>();
		for (int g = 0; g < diagram.getNumGeometries(); ++g) {
			Geometry cell = diagram.getGeometryN(g);
			if (!(cell instanceof Polygon) || cell.isEmpty())
				continue;
			Coordinate[] ring = ((Polygon) cell).getExteriorRing().getCoordinates();
			List<Integer> face = new ArrayList<>();
			for (int i = 0; i < ring.length - 1; ++i) {
				long key = Math.round((ring[i].x - rect.getMinX()) / tol) << 31 | Math.round((ring[i].y - rect.getMinY()) / tol);
				Integer v = vertIds.get(key);
				if (v == null) {
					v = d_verts.size();
					vertIds.put(key, v);
					d_verts.add(new Point2d(ring[i].x, ring[i].y));
				}
				// Corners merged by the key can repeat in a row; only the first of a run is kept,
				// and the wrap-around repeat is removed below.
				if (face.isEmpty() || !face.get(face.size() - 1).equals(v))
					face.add(v);
			}
			if (face.size() > 1 && face.get(0).equals(face.get(face.size() - 1)))
				face.remove(face.size() - 1);
			int[] f = face.stream().mapToInt(Integer::intValue).toArray();
			// A negative signed area means the ring runs clockwise; reversing it gives the
			// counter-clockwise order that getLayerFace promises.
			if (signedArea(f) < 0)
				for (int i = 0; i < f.length / 2; ++i) {
					int t = f[i];
					f[i] = f[f.length - 1 - i];
					f[f.length - 1 - i] = t;
				}
			// JTS tags each Voronoi polygon with its site's coordinate as user data, which leads
			// back to the column index.
			d_faces[siteIds.get((Coordinate) cell.getUserData())] = f;
		}
		Map<UnorderedPair<Integer>, Integer> edges = new HashMap<>();
		for (int c = 0; c < d_faces.length; ++c) {
			if (d_faces[c] == null)
				throw new IllegalArgumentException("Site " + c + " has no cell (a repeated site?)");
			int[] f = d_faces[c];
			for (int i = 0; i < f.length; ++i) {
				// An edge shared by two polygons is met twice, and the second put returns the
				// column that stored it first, making a neighbour pair. Edges on the rectangle's
				// border are met once and give no pair.
				Integer other = edges.put(new UnorderedPair<>(f[i], f[(i + 1) % f.length]), c);
				if (other != null)
					d_neighbours.add(new int[] { other, c });
			}
		}
	}

	private double signedArea(int[] f) {
		double a = 0;
		for (int i = 0; i < f.length; ++i) {
			Point2d p = d_verts.get(f[i]), q = d_verts.get(f[(i + 1) % f.length]);
			a += p.x * q.y - q.x * p.y;
		}
		return 0.5 * a;
	}

	public int getNumColumns() {
		return d_sites.length;
	}

	public int getNumVertColumns() {
		return d_verts.size();
	}

	protected Point2d getLayerVert(int vertColumn) {
		return new Point2d(d_verts.get(vertColumn));
	}

	/** The sites, one per column. */
	public Point2d[] getLayerNodes() {
		return d_sites;
	}

	/**
	 * The plan has no rows, so every column counts along x and y is 1.
	 */
	public int getNx() {
		return getNumColumns();
	}

	public int getNy() {
		return 1;
	}

	/**
	 * Makes a new cell on each call; cells compare equal by mesh and id, so fresh instances still
	 * match.
	 */
	public Cell getCell(int id) {
		return new Cell(this, id);
	}

	/** The side connections layer by layer, then the z connections, between cells with volume. */
	protected Iterator<IConnection> iterateConnections(IConnectionFilter filter) {
		List<IConnection> cxns = new ArrayList<>();
		for (int k = 0; k < getNumLayers(); ++k)
			for (int[] n : d_neighbours) {
				Cell a = getCell(getCellId(n[0], k)), b = getCell(getCellId(n[1], k));
				// Face 0 takes Connection.create's side branch, which finds the shared edge from
				// the two faces' common vertex columns.
				if (a.getVolume() > 0 && b.getVolume() > 0 && filter.accept(a, b))
					cxns.add(Connection.create(this, a, b, 0, 0));
			}
		for (int id = 0; id < getCellCount(); ++id) {
			Cell a = getCell(id);
			// Layers run lowest first, so dz 1 looks upward and skips cells without volume. A cell
			// without volume gets no z connection, and each vertical pair is made only from its
			// lower cell.
			Cell b = (Cell) getNextZCell(columnOf(a), a.getLayer(), 1);
			if (b != null && filter.accept(a, b))
				cxns.add(Connection.create(this, a, b, 5, 3));
		}
		return cxns.iterator();
	}

	/** A Voronoi cell of one layer. */
	public static class Cell extends ALayeredMesh.LayeredCell {
		private static final long serialVersionUID = 1L;

		public Cell(MeshVoronoi mesh, int id) {
			super(mesh, id);
		}

		public Point2d getLayerNode() {
			return new Point2d(((MeshVoronoi) d_mesh).d_sites[d_id % d_mesh.getNumColumns()]);
		}

		public int[] getLayerFace() {
			// Cloned so that callers cannot change the mesh's stored ring.
			return ((MeshVoronoi) d_mesh).d_faces[d_id % d_mesh.getNumColumns()].clone();
		}

		public String toString() {
			return "Cell[" + d_id + "]";
		}
	}
}
