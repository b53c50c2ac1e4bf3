package obvalio.mesh;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A TOUGH element outside the mesh (a boundary or source element), with its own node and volume.
 */
public class ExtraCell implements ICell, Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d d_node;
	private final double d_volume;

	public ExtraCell(Point3d node, double volume) {
		d_node = new Point3d(node);
		d_volume = volume;
	}

	public Point3d getNode() {
		return new Point3d(d_node);
	}

	public double getVolume() {
		return d_volume;
	}

	/** An extra cell has no mesh vertices. */
	public int[] getVerts() {
		return new int[0];
	}
}
