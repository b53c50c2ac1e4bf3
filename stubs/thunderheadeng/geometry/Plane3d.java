// Stand-in for the maker's thunderheadeng geometry library: the plane a*x + b*y + c*z + d = 0.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Vector3d d_normal;
	private final double d_d;

	public Plane3d(double a, double b, double c, double d) {
		d_normal = new Vector3d(a, b, c);
		d_d = d;
	}

	/** A copy of the normal (a, b, c). */
	public Vector3d getNormal() {
		return new Vector3d(d_normal);
	}

	/** The point of the plane nearest the origin. */
	public Point3d getPointOnPlane() {
		Point3d p = new Point3d(d_normal);
		p.scale(-d_d / d_normal.lengthSquared());
		return p;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Plane3d && ((Plane3d) obj).d_normal.equals(d_normal) && ((Plane3d) obj).d_d == d_d;
	}

	@Override
	public int hashCode() {
		return d_normal.hashCode() * 31 + Double.hashCode(d_d);
	}
}
