// Stand-in for the maker's thunderheadeng util library: a set comparing its members by identity.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class IdentityHashSet<T> extends AbstractSet<T> {
	private final IdentityHashMap<T, Boolean> d_map = new IdentityHashMap<>();

	@Override
	public boolean add(T t) {
		return d_map.put(t, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}
}
