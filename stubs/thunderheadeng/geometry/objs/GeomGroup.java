// Stand-in for the maker's thunderheadeng geometry library: several geometries shown as one.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

public class GeomGroup implements IGeom {
	private static final long serialVersionUID = 1L;

	private final List<IGeom> d_geoms;

	public GeomGroup(List<IGeom> geoms) {
		d_geoms = new ArrayList<IGeom>(geoms);
	}

	public List<IGeom> getGeoms() {
		return d_geoms;
	}
}
