package obvalio.legacy.value;

import java.io.Serializable;

/**
 * A property value of the TETRAD data model, held in an AttributeSet.
 */
public abstract class Value implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract double getValue();

	/** Releases the value once it is taken out of its set; a constant holds nothing to release. */
	public void delete() {
	}
}
