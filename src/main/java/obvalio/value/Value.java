package obvalio.value;

import java.io.Serializable;

/**
 * A value that may vary over the model's x-y plane: a surface elevation or a property.
 */
public abstract class Value implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The value at (x, y). */
	public abstract double getValue(double x, double y);

	/** One value for the whole value: the constant, or the value at the origin. */
	public double getValue() {
		return getValue(0, 0);
	}
}
