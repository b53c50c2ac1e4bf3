package obvalio.itough;

import java.util.Collections;
import java.util.List;

import obvalio.core.Attributes;

/**
 * The iTOUGH2 settings as a tree of Attributes under their iTOUGH.* keys. A value is found by its
 * node key inside the context path (the keys of the nested Attributes leading to it), e.g.
 * getInt("iTOUGH.UPHILL", "iTOUGH.COMPUTATION", "iTOUGH.CONVERGE"). A node's list of entries (the
 * parameters or observations) is kept in that node under ENTRIES.
 */
public class iTOUGHData {
	static final String ENTRIES = "iTOUGH.entries";

	private final Attributes d_attrs;

	/** Empty settings, e.g. for iTOUGHDoc.initToDefault. */
	public iTOUGHData() {
		this(new Attributes());
	}

	/** The settings kept in attrs. */
	public iTOUGHData(Attributes attrs) {
		d_attrs = attrs;
	}

	/** The Attributes of the context path; missing ones are made when create is set, else an error. */
	private Attributes node(boolean create, String... ctx) {
		Attributes a = d_attrs;
		for (String key : ctx) {
			if (create && !a.isDefined(key)) a.add(key, new Attributes());
			a = a.getAttr(key);
		}
		return a;
	}

	/** Sets the node's value in the context, making the context's Attributes as needed. */
	void set(String node, Object value, String... ctx) {
		node(true, ctx).add(node, value);
	}

	/** The flag; false when it was never set. */
	public boolean getBool(String node, String... ctx) {
		return node(false, ctx).getBoolSafe(node, false);
	}

	public int getInt(String node, String... ctx) {
		return node(false, ctx).getInt(node);
	}

	public double getDouble(String node, String... ctx) {
		Object v = node(false, ctx).get(node);
		if (v == null) throw new IllegalArgumentException("Attribute not defined: " + node);
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
	}

	/** The text; null when it was never set. */
	public String getString(String node, String... ctx) {
		Attributes a = node(false, ctx);
		return a.isDefined(node) ? a.getString(node) : null;
	}

	public int getNodeListSize(String node) {
		return entries(node).size();
	}

	public iTOUGHData getNodeListEntry(String node, int i) {
		return new iTOUGHData(entries(node).get(i));
	}

	/** The size of a list of Attributes (materials, cells) kept as the node's value. */
	public int getAttrListSize(String node, String... ctx) {
		return attrList(node, ctx).size();
	}

	public Attributes getAttrListEntry(String node, int i, String... ctx) {
		return attrList(node, ctx).get(i);
	}

	@SuppressWarnings("unchecked")
	private List<Attributes> entries(String node) {
		Object v = d_attrs.isDefined(node) ? node(false, node).get(ENTRIES) : null;
		return v == null ? Collections.emptyList() : (List<Attributes>) v;
	}

	@SuppressWarnings("unchecked")
	private List<Attributes> attrList(String node, String... ctx) {
		Object v = node(false, ctx).get(node);
		return v == null ? Collections.emptyList() : (List<Attributes>) v;
	}
}
