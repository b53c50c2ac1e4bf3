package obvalio.mesh;

import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * A connection between two cells of a layered mesh.
 */
public class Connection implements IConnection, Serializable {
	private static final long serialVersionUID = 1L;

	private final ICell d_a, d_b;
	private final double d_area, d_d1, d_d2;

	public Connection(ICell a, ICell b, double area, double d1, double d2) {
		d_a = a;
		d_b = b;
		d_area = area;
		d_d1 = d1;
		d_d2 = d2;
	}

	/**
	 * The connection across cell a's face: 4 and 5 are its bottom and top (b in the same column,
	 * maybe past empty cells), others a side shared with b in the same layer.
	 */
	public static IConnection create(ALayeredMesh mesh, ALayeredMesh.LayeredCell a, ALayeredMesh.LayeredCell b,
			int face, int orientation) {
		if (face == 4 || face == 5) {
			Point2d p = a.getLayerNode();
			return new Connection(a, b, a.areaCentroid()[0], 0.5 * a.thickness(p.x, p.y), 0.5 * b.thickness(p.x, p.y));
		}
		int[] fa = a.getLayerFace(), fb = b.getLayerFace();
		Point2d e0 = null, e1 = null;
		for (int va : fa)
			for (int vb : fb)
				if (va == vb) {
					if (e0 == null)
						e0 = mesh.getLayerVert(va);
					else
						e1 = mesh.getLayerVert(va);
				}
		if (e1 == null)
			throw new IllegalArgumentException("Cells share no side: " + a + ", " + b);
		double len = e0.distance(e1);
		return new Connection(a, b, len * a.thickness(0.5 * (e0.x + e1.x), 0.5 * (e0.y + e1.y)),
				lineDistance(a.getLayerNode(), e0, e1, len), lineDistance(b.getLayerNode(), e0, e1, len));
	}

	private static double lineDistance(Point2d p, Point2d e0, Point2d e1, double len) {
		return Math.abs((e1.x - e0.x) * (p.y - e0.y) - (e1.y - e0.y) * (p.x - e0.x)) / len;
	}

	public ICell getCellA() {
		return d_a;
	}

	public ICell getCellB() {
		return d_b;
	}

	public double getCxArea() {
		return d_area;
	}

	public double getD1() {
		return d_d1;
	}

	public double getD2() {
		return d_d2;
	}
}
