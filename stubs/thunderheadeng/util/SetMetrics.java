// Stand-in for the maker's thunderheadeng util library: a set of objects in insertion order that
// reports each object added or removed to changed(), for subclasses to pass on.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetMetrics {
	private final Set<Object> d_objs = new LinkedHashSet<>();

	public boolean add(Object obj) {
		if (!d_objs.add(obj)) return false;
		changed(obj);
		return true;
	}

	public boolean remove(Object obj) {
		if (!d_objs.remove(obj)) return false;
		changed(obj);
		return true;
	}

	public void clear() {
		for (Object obj : new ArrayList<>(d_objs)) remove(obj);
	}

	public boolean contains(Object obj) {
		return d_objs.contains(obj);
	}

	/** The members that are instances of cls. */
	@SuppressWarnings("unchecked")
	public <T> Set<T> filter(Class<T> cls) {
		Set<T> out = new LinkedHashSet<>();
		for (Object o : d_objs) if (cls.isInstance(o)) out.add((T) o);
		return out;
	}

	/** Called after obj was added or removed. */
	protected void changed(Object obj) {
	}
}
