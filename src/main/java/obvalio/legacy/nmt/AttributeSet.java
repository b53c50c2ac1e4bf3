package obvalio.legacy.nmt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Values by key. A key this set does not define is looked up in its parent, and so on up the chain.
 */
public class AttributeSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private AttributeSet d_parent;
	private final Map<String, Object> d_values = new HashMap<>();

	public AttributeSet() {
	}

	public AttributeSet(AttributeSet parent) {
		d_parent = parent;
	}

	public AttributeSet getParent() {
		return d_parent;
	}

	public void setParent(AttributeSet parent) {
		d_parent = parent;
	}

	/** True when this set itself holds the key (the parents are not asked). */
	public boolean isDefined(String key) {
		return d_values.containsKey(key);
	}

	/** The value of key here or, failing that, in the nearest parent; null when none holds it. */
	public Object getAttribute(String key) {
		for (AttributeSet a = this; a != null; a = a.d_parent) {
			Object v = a.d_values.get(key);
			if (v != null) return v;
		}
		return null;
	}

	public void setAttribute(String key, Object value) {
		d_values.put(key, value);
	}

	public void removeAttribute(String key) {
		d_values.remove(key);
	}
}
