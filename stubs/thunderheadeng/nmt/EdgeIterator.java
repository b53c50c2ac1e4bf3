// Stand-in for the maker's thunderheadeng nmt (non-manifold topology) library: the edges of a model.
package thunderheadeng.nmt;

import java.util.Collections;

public class EdgeIterator {
	public static Iterable<Edge> it(Model model) {
		return Collections.unmodifiableList(model.d_edges);
	}
}
