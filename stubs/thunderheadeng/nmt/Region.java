// Stand-in for the maker's thunderheadeng nmt (non-manifold topology) library: a volume of a Model,
// bounded by the faces that have it on one side. Regions are told apart by identity.
package thunderheadeng.nmt;

import java.io.Serializable;

public class Region implements Serializable {
	private static final long serialVersionUID = 1L;
}
