package obvalio.value;

import thunderheadeng.geometry.objs.IGeom;

/**
 * A value that may vary in x, y and z.
 */
public abstract class Value3D extends Value {
	private static final long serialVersionUID = 1L;

	public abstract double getValue(double x, double y, double z);

	/** The least and greatest value, as {min, max}. */
	public abstract double[] getRange();

	/** The geometry to draw the value with, or null when it has none. */
	public abstract IGeom getGeometry();

	/** The value at (x, y) and z = 0. */
	@Override
	public double getValue(double x, double y) {
		return getValue(x, y, 0);
	}
}
