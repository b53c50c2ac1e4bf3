package obvalio.core;

import javax.vecmath.Point3d;

import obvalio.value.Value;
import thunderheadeng.nmt.Model;
import thunderheadeng.nmt.Region;

/**
 * The reservoir model's geometry: a box over the x-y extents cut by the surfaces (top first) into
 * layers, each layer one region. Side faces carry the boundary id, and the faces of surface i the id
 * firstSurfaceId + i.
 */
public class ResMod extends Model {
	private static final long serialVersionUID = 1L;

	private final Region d_outside = new Region();
	private final Region[] d_layers;

	public ResMod(double xmin, double ymin, double xmax, double ymax, Value[] surfaces,
			int boundaryId, int firstSurfaceId) {
		double[] xs = {xmin, xmax, xmax, xmin};
		double[] ys = {ymin, ymin, ymax, ymax};
		Point3d[][] rings = new Point3d[surfaces.length][4];
		for (int s = 0; s < surfaces.length; s++) {
			for (int c = 0; c < 4; c++) {
				rings[s][c] = new Point3d(xs[c], ys[c], surfaces[s].getValue(xs[c], ys[c]));
			}
		}
		d_layers = new Region[surfaces.length - 1];
		for (int l = 0; l < d_layers.length; l++) d_layers[l] = new Region();
		for (int s = 0; s < surfaces.length; s++) {
			// the face's back is the region below it, its front the region above
			Region below = s < d_layers.length ? d_layers[s] : d_outside;
			Region above = s > 0 ? d_layers[s - 1] : d_outside;
			addFace(new int[] {firstSurfaceId + s}, below, above, rings[s]);
		}
		for (int l = 0; l < d_layers.length; l++) {
			Point3d[] top = rings[l], bot = rings[l + 1];
			for (int c = 0; c < 4; c++) {
				int n = (c + 1) % 4;
				addFace(new int[] {boundaryId}, d_layers[l], d_outside, top[c], top[n], bot[n], bot[c]);
			}
		}
	}

	/** The region of layer i, counted from the top. */
	public Region getLayerRegion(int i) {
		return d_layers[i];
	}
}
