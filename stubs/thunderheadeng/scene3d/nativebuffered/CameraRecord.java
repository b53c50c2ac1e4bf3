// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): a snapshot of a Camera (see Camera.capture and Camera.restore).
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CameraRecord {
	public final Point3d center;
	public final Vector3d right, up;
	/** Extents of the view along right and up, in model units. */
	public final double width, height;

	public CameraRecord(Point3d center, Vector3d right, Vector3d up, double width, double height) {
		this.center = new Point3d(center);
		this.right = new Vector3d(right);
		this.up = new Vector3d(up);
		this.width = width;
		this.height = height;
	}
}
