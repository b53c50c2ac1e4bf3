// Stand-in for the maker's thunderheadeng geometry library: per-element data sets of a geometry node (UV maps by channel).
package thunderheadeng.geometry.objs.elem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

public class Elements {
	/** Key of the UV maps: a Map from channel name to a texture coordinate source. */
	public static final String UV = "UV";
	/** UV source meaning "no texture coordinates". */
	public static final Object NO_UV = "NO_UV";

	private static final Map<String, Object> DEFAULTS = Map.of(UV, Collections.emptyMap());

	public static final IPropertySet EMPTY = finalizeElements(new Props(new HashMap<String, Object>()));

	/** An editable copy of elems. */
	public static IPropertySet copyOf(IPropertySet elems) {
		return new Props(new HashMap<String, Object>(((Props)elems).d_vals));
	}

	/** A read-only copy of elems, ready to be applied to a node. */
	public static IPropertySet finalizeElements(IPropertySet elems) {
		return new Props(Collections.unmodifiableMap(new HashMap<String, Object>(((Props)elems).d_vals)));
	}

	private static class Props implements IPropertySet {
		private final Map<String, Object> d_vals;

		Props(Map<String, Object> vals) {
			d_vals = vals;
		}

		@Override
		public Object get(String key) {
			return d_vals.containsKey(key) ? d_vals.get(key) : DEFAULTS.get(key);
		}

		@Override
		public void setIfNotDefault(String key, Object val) {
			if (val == null || val.equals(DEFAULTS.get(key)))
				d_vals.remove(key);
			else
				d_vals.put(key, val);
		}
	}
}
