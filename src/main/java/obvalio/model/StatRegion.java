package obvalio.model;

import obvalio.core.Attributes;

/**
 * A region of the model that statistics are gathered over.
 */
public class StatRegion extends WrapperObj {
	private static final long serialVersionUID = 1L;

	public StatRegion(Attributes attrs) {
		super(attrs);
	}
}
