package obvalio.model;

import obvalio.core.Attributes;

/**
 * A surface inside the model that cells are fitted to.
 */
public class InternalBoundary extends WrapperObj {
	private static final long serialVersionUID = 1L;

	public InternalBoundary(Attributes attrs) {
		super(attrs);
	}
}
