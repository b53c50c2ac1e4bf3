package obvalio.model;

import java.io.Serializable;

import obvalio.core.Attributes;
import obvalio.gui.ObvaLio;

/**
 * A model object kept as Attributes. Two wrappers of the same class over the same Attributes are
 * equal, so a wrapper made anew finds the one made before.
 */
public abstract class WrapperObj implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Name";

	private final Attributes d_attrs;

	protected WrapperObj(Attributes attrs) {
		d_attrs = attrs;
	}

	public Attributes getAttributes() {
		return d_attrs;
	}

	public String getName() {
		return d_attrs.getString(NAME);
	}

	public void setName(String name) {
		d_attrs.add(NAME, name);
		ObvaLio app = ObvaLio.getApp();
		if (app != null) app.getDocument().setModified();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((WrapperObj) o).d_attrs == d_attrs;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(d_attrs);
	}

	@Override
	public String toString() {
		return getName();
	}
}
