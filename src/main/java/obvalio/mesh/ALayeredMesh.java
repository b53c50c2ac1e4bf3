package obvalio.mesh;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import obvalio.value.Value;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * A mesh of layers: the same plan of columns (polygons over vertex columns) cut by the layer
 * surfaces d_zs, lowest first. Cell id = layer * columns + column; vertex id = level * vertex
 * columns + vertex column.
 */
public abstract class ALayeredMesh implements IMesh, Serializable {
	private static final long serialVersionUID = 1L;

	protected Value[] d_zs;
	private transient float[] d_zBounds;

	protected ALayeredMesh(Value[] zs) {
		d_zs = zs;
	}

	public Value[] getZs() {
		return d_zs;
	}

	public int getNumLayers() {
		return d_zs.length - 1;
	}

	public int getNz() {
		return getNumLayers();
	}

	public abstract int getNumColumns();

	protected abstract int getNumVertColumns();

	/** The x-y position of a vertex column. */
	protected abstract Point2d getLayerVert(int vertColumn);

	public abstract ILayeredCell getCell(int id);

	protected abstract Iterator<IConnection> iterateConnections(IConnectionFilter filter);

	public int getCellCount() {
		return getNumColumns() * getNumLayers();
	}

	public int getCellId(int column, int layer) {
		return layer * getNumColumns() + column;
	}

	public int getId(ICell cell) {
		return cell instanceof LayeredCell && ((LayeredCell) cell).d_mesh == this ? ((LayeredCell) cell).d_id : -1;
	}

	public int columnOf(ICell cell) {
		return ((LayeredCell) cell).d_id % getNumColumns();
	}

	public Iterable<ICell> getCells() {
		return () -> IntStream.range(0, getCellCount()).<ICell>mapToObj(this::getCell).iterator();
	}

	public Iterable<IConnection> getConnections(IConnectionFilter filter) {
		return () -> iterateConnections(filter);
	}

	public ElemEncoder getEncoder() {
		return new ElemEncoder(getCellCount());
	}

	public int getNumVerts() {
		return getNumVertColumns() * d_zs.length;
	}

	public int getVertId(int vertColumn, int level) {
		return level * getNumVertColumns() + vertColumn;
	}

	public Point3d getVert(int id) {
		return getVert(id / getNumVertColumns(), id % getNumVertColumns());
	}

	/** The vertex column's point on the level's surface. */
	protected Point3d getVert(int level, int vertColumn) {
		Point2d p = getLayerVert(vertColumn);
		return new Point3d(p.x, p.y, d_zs[level].getValue(p.x, p.y));
	}

	/**
	 * The first cell with volume from layer k going dz's way in the column, or null when there is
	 * none, dz is 0 or the cell at k has no volume.
	 */
	public ICell getNextZCell(int column, int k, int dz) {
		int step = Integer.signum(dz);
		if (step == 0 || getCell(getCellId(column, k)).getVolume() <= 0.0)
			return null;
		for (int l = k + step; l >= 0 && l < getNumLayers(); l += step) {
			ICell cell = getCell(getCellId(column, l));
			if (cell.getVolume() > 0.0)
				return cell;
		}
		return null;
	}

	/** The lowest and highest z of each level's surface over the vertex columns: min0, max0, min1, ... */
	public float[] getZBounds() {
		if (d_zBounds == null) {
			float[] b = new float[2 * d_zs.length];
			for (int l = 0; l < d_zs.length; ++l) {
				b[2 * l] = Float.MAX_VALUE;
				b[2 * l + 1] = -Float.MAX_VALUE;
				for (int c = 0; c < getNumVertColumns(); ++c) {
					float z = (float) getVert(l, c).z;
					b[2 * l] = Math.min(b[2 * l], z);
					b[2 * l + 1] = Math.max(b[2 * l + 1], z);
				}
			}
			d_zBounds = b;
		}
		return d_zBounds;
	}

	/** Marks the cells of the sector that the test finds, splitting sectors it cuts. */
	public void findCells(ITest<AABox> test, IResult<ICell> result, ISearchSector sector) {
		Deque<ISearchSector> stack = new ArrayDeque<>();
		stack.push(sector);
		while (!stack.isEmpty()) {
			ISearchSector s = stack.pop();
			Containment c = test.test(s.getBounds());
			if (c == Containment.INSIDE || c == Containment.PARTIAL && s.isLeaf())
				s.getCells(result, c);
			else if (c == Containment.PARTIAL)
				s.subdivide(stack);
		}
	}

	/** A box of cells for findCells. */
	public interface ISearchSector {
		AABox getBounds();

		void subdivide(Deque<ISearchSector> stack);

		boolean isLeaf();

		void getCells(IResult<ICell> result, Containment containment);
	}

	/** The faces of a cell as vertex id rings, outward normals by the right-hand rule. */
	public static class Faces {
		private final List<int[]> d_faces;

		Faces(List<int[]> faces) {
			d_faces = faces;
		}

		public List<int[]> getAll() {
			return d_faces;
		}
	}

	/**
	 * A cell known by its mesh and id.
	 */
	public static abstract class LayeredCell implements ILayeredCell, Serializable {
		private static final long serialVersionUID = 1L;

		protected ALayeredMesh d_mesh;
		protected int d_id;

		protected LayeredCell(ALayeredMesh mesh, int id) {
			d_mesh = mesh;
			d_id = id;
		}

		/** The cell's node in x-y. */
		public abstract Point2d getLayerNode();

		/** The vertex columns of the cell's plan polygon, counter-clockwise. */
		public abstract int[] getLayerFace();

		public int getLayer() {
			return d_id / d_mesh.getNumColumns();
		}

		/** The thickness of the layer at (x, y). */
		double thickness(double x, double y) {
			int k = getLayer();
			return d_mesh.d_zs[k + 1].getValue(x, y) - d_mesh.d_zs[k].getValue(x, y);
		}

		public Point3d getNode() {
			Point2d p = getLayerNode();
			int k = getLayer();
			return new Point3d(p.x, p.y, 0.5 * (d_mesh.d_zs[k].getValue(p.x, p.y) + d_mesh.d_zs[k + 1].getValue(p.x, p.y)));
		}

		/** The plan area and centroid of the layer face as {area, x, y}. */
		double[] areaCentroid() {
			int[] f = getLayerFace();
			double a = 0, cx = 0, cy = 0;
			for (int i = 0; i < f.length; ++i) {
				Point2d p = d_mesh.getLayerVert(f[i]), q = d_mesh.getLayerVert(f[(i + 1) % f.length]);
				double cr = p.x * q.y - q.x * p.y;
				a += cr;
				cx += (p.x + q.x) * cr;
				cy += (p.y + q.y) * cr;
			}
			return a == 0 ? new double[] { 0, 0, 0 } : new double[] { 0.5 * a, cx / (3 * a), cy / (3 * a) };
		}

		/** The plan area times the thickness at the centroid, exact for plane layer surfaces. */
		public double getVolume() {
			double[] ac = areaCentroid();
			return ac[0] == 0 ? 0 : ac[0] * thickness(ac[1], ac[2]);
		}

		/** The face's vertices at the bottom level, then at the top level. */
		public int[] getVerts() {
			int[] f = getLayerFace();
			int[] v = new int[2 * f.length];
			for (int i = 0; i < f.length; ++i) {
				v[i] = d_mesh.getVertId(f[i], getLayer());
				v[i + f.length] = d_mesh.getVertId(f[i], getLayer() + 1);
			}
			return v;
		}

		/** Bottom, top, then one side per edge of the layer face. */
		public Faces getFaces() {
			int[] v = getVerts();
			int n = v.length / 2;
			List<int[]> faces = new ArrayList<>();
			int[] bot = new int[n];
			for (int i = 0; i < n; ++i)
				bot[i] = v[n - 1 - i];
			faces.add(bot);
			faces.add(java.util.Arrays.copyOfRange(v, n, 2 * n));
			for (int i = 0; i < n; ++i)
				faces.add(new int[] { v[i], v[(i + 1) % n], v[n + (i + 1) % n], v[n + i] });
			return new Faces(faces);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof LayeredCell && ((LayeredCell) obj).d_mesh == d_mesh && ((LayeredCell) obj).d_id == d_id;
		}

		@Override
		public int hashCode() {
			return d_id;
		}
	}
}
