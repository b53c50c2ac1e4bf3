// Stand-in for the maker's thunderheadeng util library: a map that keeps its entries in insertion order.
package thunderheadeng.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ListMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	/** A copy of the map's entries, in its order. */
	public ListMap(Map<? extends K, ? extends V> map) {
		super(map);
	}
}
