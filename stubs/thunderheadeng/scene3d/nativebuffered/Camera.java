// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): an orthographic camera looking at a centre along -(right x up).
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public class Camera {
	private CameraRecord d_rec = new CameraRecord(new Point3d(), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), 2, 2);

	public CameraRecord capture() {
		return d_rec;
	}

	public void restore(CameraRecord rec) {
		d_rec = rec;
	}

	public Vector3d getRightVector() {
		return new Vector3d(d_rec.right);
	}

	public Vector3d getUpVector() {
		return new Vector3d(d_rec.up);
	}

	/** Looks at box with the given right and up directions (up is made square to right), framing all of it. */
	public void reset(AABox box, Vector3d right, Vector3d up) {
		Vector3d r = new Vector3d(right);
		r.normalize();
		Vector3d u = new Vector3d(r);
		u.scale(-r.dot(up));
		u.add(up);
		u.normalize();
		if (box == null) {
			d_rec = new CameraRecord(d_rec.center, r, u, d_rec.width, d_rec.height);
			return;
		}
		Point3d lo = box.getMin(), hi = box.getMax();
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE }, max = { -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < 8; i++) {
			Vector3d c = new Vector3d((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z);
			double[] v = { c.dot(r), c.dot(u) };
			for (int k = 0; k < 2; k++) {
				min[k] = Math.min(min[k], v[k]);
				max[k] = Math.max(max[k], v[k]);
			}
		}
		Point3d center = box.getCenter();
		d_rec = new CameraRecord(center, r, u, max[0] - min[0], max[1] - min[1]);
	}

	/** Pixel x, y and depth (pixels toward the viewer) of p in a w x h view; the frame fills 95% of it. */
	void project(Point3d p, int w, int h, double[] out) {
		CameraRecord c = d_rec;
		double k = 0.95 * Math.min(w / Math.max(c.width, 1e-12), h / Math.max(c.height, 1e-12));
		double dx = p.x - c.center.x, dy = p.y - c.center.y, dz = p.z - c.center.z;
		Vector3d back = new Vector3d();
		back.cross(c.right, c.up);
		out[0] = w / 2.0 + k * (dx * c.right.x + dy * c.right.y + dz * c.right.z);
		out[1] = h / 2.0 - k * (dx * c.up.x + dy * c.up.y + dz * c.up.z);
		out[2] = k * (dx * back.x + dy * back.y + dz * back.z);
	}
}
