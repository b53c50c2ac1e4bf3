package obvalio.value;

/**
 * A value linear in x, y and z: A + Bx + Cy + Dz.
 */
public class ValueLinear3D extends Value {
	private static final long serialVersionUID = 1L;

	private final double d_a, d_b, d_c, d_d;

	public ValueLinear3D(double a, double b, double c, double d) {
		d_a = a;
		d_b = b;
		d_c = c;
		d_d = d;
	}

	public double getConstant() {
		return d_a;
	}

	public double getSlopeX() {
		return d_b;
	}

	public double getSlopeY() {
		return d_c;
	}

	public double getSlopeZ() {
		return d_d;
	}

	public double getValue(double x, double y, double z) {
		return d_a + d_b * x + d_c * y + d_d * z;
	}

	/** The value at (x, y) and z = 0. */
	@Override
	public double getValue(double x, double y) {
		return getValue(x, y, 0);
	}
}
