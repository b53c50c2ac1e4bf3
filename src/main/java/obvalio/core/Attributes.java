package obvalio.core;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values by key: strings, booleans, numbers, nested Attributes or any serializable object.
 */
public class Attributes implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> d_values = new LinkedHashMap<>();

	public Attributes() {
	}

	/** A copy of attrs' values; empty for null. */
	public Attributes(Attributes attrs) {
		if (attrs != null) d_values.putAll(attrs.d_values);
	}

	public void add(String key, Object value) {
		d_values.put(key, value);
	}

	public boolean isDefined(String key) {
		return d_values.containsKey(key);
	}

	/** The value, or null when not defined. */
	public Object get(String key) {
		return d_values.get(key);
	}

	/** The value as text; "" when not defined. */
	public String getString(String key) {
		Object v = d_values.get(key);
		return v == null ? "" : v.toString();
	}

	public boolean getBool(String key) {
		Object v = need(key);
		return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString());
	}

	public boolean getBoolSafe(String key, boolean def) {
		return isDefined(key) ? getBool(key) : def;
	}

	public int getInt(String key) {
		Object v = need(key);
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	public Attributes getAttr(String key) {
		return (Attributes) need(key);
	}

	private Object need(String key) {
		Object v = d_values.get(key);
		if (v == null) throw new IllegalArgumentException("Attribute not defined: " + key);
		return v;
	}
}
