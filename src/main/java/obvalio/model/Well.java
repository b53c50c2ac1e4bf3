/*
 * Wraps a well's Attributes; equality follows the wrapped Attributes object.
 */
package obvalio.model;

import obvalio.core.Attributes;

/**
 * A well.
 */
public class Well extends WrapperObj {
	private static final long serialVersionUID = 1L;

	public Well(Attributes attrs) {
		super(attrs);
	}
}
