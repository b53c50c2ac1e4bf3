// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): draws a geometry source's DisplayGeom (faces filled, edges as lines), tinted when selected.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;

public class GeomDisplay implements IDisplayable {
	private final DisplayProps d_dispProps;
	private final IDisplayableGeomSrc d_src;
	private DisplayGeom d_geom;
	private boolean d_visible = true, d_selected;

	public GeomDisplay(DisplayProps dispProps, IDisplayableGeomSrc src) {
		d_dispProps = dispProps;
		d_src = src;
		update();
	}

	public IDisplayableGeomSrc getSource() {
		return d_src;
	}

	/** Reads the source's geometry and props again. */
	public void update() {
		d_geom = d_src.getDisplayGeom();
	}

	public void setVisible(boolean visible) {
		d_visible = visible;
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	public void setSelected(boolean selected) {
		d_selected = selected;
	}

	@Override
	public void render(FlatRenderer r) {
		IPrimProps props = d_geom.props.getProps();
		if (d_geom.geom != null && props != null)
			draw(r, d_geom.geom, props);
	}

	private void draw(FlatRenderer r, IGeomNode node, IPrimProps props) {
		if (node instanceof IGeomNode.WithElements) {
			draw(r, ((IGeomNode.WithElements)node).getGeom(), props);
		} else if (node instanceof GeomGroup) {
			for (IGeom g : ((GeomGroup)node).getGeoms())
				draw(r, g, props);
		} else if (node instanceof LineSeg) {
			line(r, ((LineSeg)node).getP0(), ((LineSeg)node).getP1(), props);
		} else if (node instanceof PolyLine) {
			Point3d[] pts = ((PolyLine)node).getPoints();
			for (int i = 0; i + 1 < pts.length; i++)
				line(r, pts[i], pts[i + 1], props);
		} else if (node instanceof IPolygon && props instanceof IPrimProps.Face) {
			IPolygon poly = (IPolygon)node;
			Point3d[][] loops = new Point3d[poly.getNumLoops()][];
			for (int l = 0; l < loops.length; l++) {
				loops[l] = new Point3d[poly.getNumPoints(l)];
				for (int i = 0; i < loops[l].length; i++)
					loops[l][i] = poly.getPoint(l, i);
			}
			Color c = props.getColor();
			if (d_selected) {
				Color s = d_dispProps.selectColor;
				c = new Color((c.getRed() + s.getRed()) / 2, (c.getGreen() + s.getGreen()) / 2, (c.getBlue() + s.getBlue()) / 2);
			}
			r.polygon(loops, c, ((IPrimProps.Face)props).offset);
		}
	}

	private void line(FlatRenderer r, Point3d a, Point3d b, IPrimProps props) {
		Color c = d_selected ? d_dispProps.selectColor : props.getColor();
		if (props instanceof IPrimProps.Edge) {
			IPrimProps.Edge e = (IPrimProps.Edge)props;
			r.line(a, b, c, e.width, e.stipple, e.offset);
		} else {
			r.line(a, b, c, 1, IPrimProps.DEF_STIPPLE, 0);
		}
	}
}
