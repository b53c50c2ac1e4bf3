/*
 * Shows one colourblock plot in the main scene, bound to whichever ColorblockPlot the events last
 * reported as changed. The events update rebinds the mapper's input and lookup table only when a
 * different plot turns up. Both update paths then set visibility from whether a plot has been seen
 * and whether the view shows ColorblockPlotDisp.ColorblockPlotFilter. It stays hidden until a plot
 * has been seen.
 */
package obvalio.gui.resultsview.displays;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.IModelView;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.modelview.displays.ADispMgr;
import obvalio.gui.modelview.displays.vtkDisplay;
import obvalio.gui.resultsview.data.ColorblockPlot;
import obvalio.gui.resultsview.data.ResultsObj;
import thunderheadeng.util.Events;
import vtk.vtkPolyDataMapper;

/**
 * The colourblock plot of the view, each cell face in its cell's colour (ColorblockPlotFilter).
 * It draws the plot whose change it last saw in the events.
 */
public class ColorblockPlotDisp extends ADispMgr {
	public static class ColorblockPlotFilter {
	}

	private final vtkDisplay d_disp = new vtkDisplay();
	private final vtkPolyDataMapper d_mapper = new vtkPolyDataMapper();
	private ColorblockPlot d_plot;

	public ColorblockPlotDisp(IModelView view) {
		// Colours come from cell scalars, so each face takes its cell's value rather than a point
		// average.
		d_mapper.SetScalarModeToUseCellData();
		d_mapper.UseLookupTableScalarRangeOn();
		d_disp.setVisible(false);
	}

	@Override
	public void addToScene(ModelView mv) {
		mv.getMainScene().addObjects(d_disp);
	}

	@Override
	public void removeFromScene(ModelView mv) {
		mv.getMainScene().removeObjects(d_disp);
	}

	@Override
	public void update(ModelView mv, Events events) {
		for (Object o : events.getEvents(ColorblockPlot.class).getChangedObjs(ResultsObj.CHANGED)) {
			// The same plot reported again keeps its existing pipeline connection; only a new
			// object is rebound.
			if (o != d_plot) {
				d_plot = (ColorblockPlot) o;
				d_mapper.SetInputConnection(d_plot.getOutputPort());
				d_mapper.SetLookupTable(d_plot.getScalarProps().getLookupTable().getVtkTable());
				d_disp.setInput(d_mapper);
			}
		}
		d_disp.setVisible(d_plot != null && mv.isVisible(ColorblockPlotFilter.class));
	}

	@Override
	public void update(ModelView mv, ObvaLioDoc doc) {
		// Document changes only affect visibility; the plot binding changes only through events.
		d_disp.setVisible(d_plot != null && mv.isVisible(ColorblockPlotFilter.class));
	}
}
