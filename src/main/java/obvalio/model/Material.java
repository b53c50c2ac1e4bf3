package obvalio.model;

import obvalio.core.Attributes;

/**
 * A material: rock properties by attribute.
 */
public class Material extends WrapperObj {
	private static final long serialVersionUID = 1L;

	public Material(Attributes attrs) {
		super(attrs);
	}
}
