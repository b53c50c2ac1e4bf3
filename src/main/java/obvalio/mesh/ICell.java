package obvalio.mesh;

import javax.vecmath.Point3d;

/**
 * A cell of a mesh.
 */
public interface ICell {
	/** The cell's node (its centre). */
	Point3d getNode();

	double getVolume();

	/** The mesh vertex ids of the cell's corners. */
	int[] getVerts();
}
