// Stand-in for the maker's thunderheadeng nmt (non-manifold topology) library: the faces of a model
// or around an edge.
package thunderheadeng.nmt;

import java.util.Collections;

public class FaceIterator {
	public static Iterable<Face> it(Model model) {
		return Collections.unmodifiableList(model.d_faces);
	}

	public static Iterable<Face> it(Edge edge) {
		return Collections.unmodifiableList(edge.d_faces);
	}
}
