/*
 * Draws one Isosurf's output in the main scene, bound once at construction to its output port and
 * its scalar colour table. Visibility follows the view's IsosurfFilter. It is set when the display
 * is added to the scene and on every update, and the document update reuses the events path.
 */
package obvalio.gui.resultsview.displays;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.IModelView;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.modelview.displays.ADispMgr;
import obvalio.gui.modelview.displays.vtkDisplay;
import obvalio.gui.resultsview.data.Isosurf;
import thunderheadeng.util.Events;
import vtk.vtkPolyDataMapper;

/**
 * The isosurfaces, coloured through the scalar colour table (IsosurfFilter).
 */
public class IsosurfDisp extends ADispMgr {
	public static class IsosurfFilter {
	}

	private final vtkDisplay d_disp = new vtkDisplay();
	private final vtkPolyDataMapper d_mapper = new vtkPolyDataMapper();

	public IsosurfDisp(IModelView view, Isosurf iso) {
		d_mapper.SetInputConnection(iso.getOutputPort());
		d_mapper.SetLookupTable(iso.getScalarProps().getLookupTable().getVtkTable());
		d_mapper.UseLookupTableScalarRangeOn();
		d_disp.setInput(d_mapper);
	}

	@Override
	public void addToScene(ModelView mv) {
		mv.getMainScene().addObjects(d_disp);
		// Set here as well, so visibility is right before the first update arrives.
		d_disp.setVisible(mv.isVisible(IsosurfFilter.class));
	}

	@Override
	public void removeFromScene(ModelView mv) {
		mv.getMainScene().removeObjects(d_disp);
	}

	@Override
	public void update(ModelView mv, Events events) {
		d_disp.setVisible(mv.isVisible(IsosurfFilter.class));
	}

	@Override
	public void update(ModelView mv, ObvaLioDoc doc) {
		// The events argument is never read, so null is fine here.
		update(mv, (Events) null);
	}
}
