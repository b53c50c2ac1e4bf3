/*
 * Holds a geometry, its uniform props and a visible flag, and hands the geometry and props to the
 * renderer as a new DisplayGeom on each request. Later setGeom or setProps calls therefore show
 * the next time the renderer asks.
 */
package obvalio.gui.modelview.displays;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.UniformProps;

/**
 * A geometry with its props and visibility, for a GeomDisplay.
 */
public abstract class DisplayableGeomSrc implements IDisplayableGeomSrc {
	private IGeomNode d_geom;
	private UniformProps d_props;
	/**
	 * Starts visible, and only setVisible changes it.
	 */
	private boolean d_visible = true;

	public DisplayableGeomSrc(IGeom geom, UniformProps props) {
		d_geom = geom;
		d_props = props;
	}

	public IGeomNode getGeom() {
		return d_geom;
	}

	public void setGeom(IGeomNode geom) {
		d_geom = geom;
	}

	public void setProps(UniformProps props) {
		d_props = props;
	}

	public void setVisible(boolean visible) {
		d_visible = visible;
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public DisplayGeom getDisplayGeom() {
		// A new DisplayGeom is built from the present geometry and props on every call.
		return new DisplayGeom(d_geom, d_props);
	}
}
