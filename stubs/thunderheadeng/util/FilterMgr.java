// Stand-in for the maker's thunderheadeng util library: which display filters (named by class)
// are shown; each change is posted to the events hub under the filter class as key.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

public class FilterMgr {
	private final Events d_hub;
	private final Map<Class<?>, Boolean> d_shown = new HashMap<>();

	public FilterMgr(Events hub) {
		d_hub = hub;
	}

	/** Filters never set are shown. */
	public boolean isVisible(Class<?> filter) {
		return d_shown.getOrDefault(filter, true);
	}

	public void setVisible(Class<?> filter, boolean shown) {
		if (isVisible(filter) == shown) return;
		d_shown.put(filter, shown);
		d_hub.changed(this, filter);
	}

	/** Shows every filter again. */
	public void reset() {
		for (Class<?> f : d_shown.keySet().toArray(new Class<?>[0])) setVisible(f, true);
	}
}
