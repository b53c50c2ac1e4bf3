/*
 * Draws each of the document's wells as a PolyLine in the well colour at width 3, with one
 * GeomDisplay per well kept in d_all. update(mv, doc) removes the old displays from the scene,
 * rebuilds them from each well's Points attribute and adds them back. update(mv, events) only
 * reapplies Filter visibility when filters changed.
 */
package obvalio.gui.modelview.displays;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import obvalio.core.Attributes;
import obvalio.gui.ObvaLioColors;
import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.util.Events;
import thunderheadeng.util.FilterMgr;

/**
 * The document's wells, each a line through its points (Filter).
 */
public class WellDisp extends ADispMgr {
	public static class Filter {
	}

	/** The well attribute holding its path: double[][] rows of x, y, z. */
	public static final String POINTS = "Points";

	private final ModelView d_mv;
	private final List<GeomDisplay> d_all = new ArrayList<>();

	public WellDisp(ModelView mv) {
		d_mv = mv;
	}

	@Override
	public void addToScene(ModelView mv) {
		mv.getMainScene().addObjects(d_all);
	}

	@Override
	public void removeFromScene(ModelView mv) {
		mv.getMainScene().removeObjects(d_all);
	}

	@Override
	public void update(ModelView mv, Events events) {
		if (events.isAffected(FilterMgr.class))
			for (GeomDisplay gd : d_all)
				gd.setVisible(mv.isVisible(Filter.class));
	}

	@Override
	public void update(ModelView mv, ObvaLioDoc doc) {
		removeFromScene(mv);
		d_all.clear();
		// One props object is shared by every well; it is made on each rebuild, so a changed well
		// colour shows after the next document update.
		IPrimProps props = new IPrimProps.Edge(d_mv.getColors().getColor(ObvaLioColors.WELL_COLOR), 3,
				IPrimProps.DEF_STIPPLE, 0);
		for (Attributes well : doc.getWells()) {
			// The cast throws ClassCastException if the attribute is not a double[][].
			double[][] p = (double[][]) well.get(POINTS);
			// A well with fewer than two points cannot form a line, so it is skipped.
			if (p == null || p.length < 2)
				continue;
			Point3d[] pts = new Point3d[p.length];
			for (int i = 0; i < p.length; i++)
				pts[i] = new Point3d(p[i]);
			GeomDisplay gd = new GeomDisplay(mv.getDisplayProps(), new DisplayableGeomSrc(new PolyLine(pts),
					new UniformProps(props)) {
			});
			// New displays take the present filter state, since the event update only reapplies it
			// when filters change.
			gd.setVisible(mv.isVisible(Filter.class));
			d_all.add(gd);
		}
		addToScene(mv);
	}
}
