// Stand-in for the maker's thunderheadeng geometry library: transformation matrices.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

public class Util {
	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	/** A rotation by angle radians (counter-clockwise) about the axis (x, y, z). */
	public static Matrix4d rotMat(double x, double y, double z, double angle) {
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(x, y, z, angle));
		return m;
	}
}
