/*
 * Holds one double fixed at construction; getValue returns it, and toString prints it through
 * Double.toString.
 */
package obvalio.legacy.value;

/**
 * A value that is the same everywhere.
 */
public class ValueConst extends Value {
	private static final long serialVersionUID = 1L;

	private final double d_value;

	public ValueConst(double value) {
		d_value = value;
	}

	@Override
	public double getValue() {
		return d_value;
	}

	@Override
	public String toString() {
		return Double.toString(d_value);
	}
}
