// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): a geometry with the props it is drawn with.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.node.IGeomNode;

public class DisplayGeom {
	/** Nothing to draw. */
	public static final DisplayGeom EMPTY = new DisplayGeom(null, new UniformProps(null));

	public final IGeomNode geom;
	public final UniformProps props;

	public DisplayGeom(IGeomNode geom, UniformProps props) {
		this.geom = geom;
		this.props = props;
	}
}
