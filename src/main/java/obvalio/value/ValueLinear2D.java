package obvalio.value;

/**
 * A value linear in x and y: A + Bx + Cy.
 */
public class ValueLinear2D extends Value {
	private static final long serialVersionUID = 1L;

	private final double d_a, d_b, d_c;

	public ValueLinear2D(double a, double b, double c) {
		d_a = a;
		d_b = b;
		d_c = c;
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

	@Override
	public double getValue(double x, double y) {
		return d_a + d_b * x + d_c * y;
	}
}
