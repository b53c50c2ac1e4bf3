// Stand-in for the maker's thunderheadeng geometry library: a planar polygon of one or more loops (outer loop, then holes).
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public interface IPolygon extends IGeom {
	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int i);
}
