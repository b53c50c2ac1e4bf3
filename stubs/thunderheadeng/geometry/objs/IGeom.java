// Stand-in for the maker's thunderheadeng geometry library: a piece of geometry (polygon, segment, polyline, group).
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import thunderheadeng.geometry.objs.node.IGeomNode;

public interface IGeom extends IGeomNode, Serializable {
}
