// Stand-in for the maker's thunderheadeng geometry library: 3D point and vector helpers.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Util3D {
	/** The point transformed by the matrix, as a new point. */
	public static Point3d xform(Matrix4d m, Point3d p) {
		Point3d out = new Point3d(p);
		m.transform(out);
		return out;
	}

	/** The unit vector from a to b. */
	public static Vector3d vectorN(Point3d a, Point3d b) {
		Vector3d v = new Vector3d();
		v.sub(b, a);
		v.normalize();
		return v;
	}
}
