package obvalio.legacy.grid;

import java.io.Serializable;

import obvalio.legacy.nmt.AttributeSet;

/**
 * A grid cell: its 1-based id, its centre and volume, and its own attributes (initial conditions,
 * active flag, material), whose parent is the model's.
 */
public abstract class Cell implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int d_id;
	private final AttributeSet d_attrs;

	protected Cell(int id, AttributeSet attrs) {
		d_id = id;
		d_attrs = attrs;
	}

	public int getId() {
		return d_id;
	}

	public AttributeSet getAttributes() {
		return d_attrs;
	}

	public abstract double getX1();

	public abstract double getX2();

	public abstract double getX3();

	public abstract double getVolume();
}
