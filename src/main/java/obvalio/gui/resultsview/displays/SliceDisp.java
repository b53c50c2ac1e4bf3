/*
 * Draws each SlicePlane as two displays, one for its scalars and one for its vector arrows. The
 * constructor creates both hidden with empty mappers. Each update builds a new mapper for every
 * display that is visible, from the plane's current source ports and colour settings, and hides
 * the displays that the filter, the plane or missing vector properties rule out. The document
 * update runs the same pass with null events, which are not read.
 */
package obvalio.gui.resultsview.displays;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.modelview.displays.ADispMgr;
import obvalio.gui.modelview.displays.vtkDisplay;
import obvalio.gui.modelview.util.ScalarProps;
import obvalio.gui.resultsview.data.SlicePlane;
import thunderheadeng.util.Events;
import vtk.vtkLookupTable;
import vtk.vtkPolyDataMapper;

/**
 * The slice planes (SliceFilter): each plane's scalars, coloured by cell or in bands, and its
 * vector arrows in the vectors' colour.
 */
public class SliceDisp extends ADispMgr {
	public static class SliceFilter {
	}

	private final SlicePlane[] d_planes;
	/**
	 * Index i of each array belongs to planes[i]; the lengths are fixed at construction.
	 */
	private final vtkDisplay[] d_scalars, d_vectors;
	/** The scalar colours by band index, for the banded planes. */
	private final vtkLookupTable d_bandTable = new vtkLookupTable();

	public SliceDisp(ModelView mv, SlicePlane[] planes) {
		d_planes = planes;
		d_scalars = new vtkDisplay[planes.length];
		d_vectors = new vtkDisplay[planes.length];
		for (int i = 0; i < planes.length; i++) {
			d_scalars[i] = new vtkDisplay();
			d_scalars[i].setInput(new vtkPolyDataMapper());
			d_vectors[i] = new vtkDisplay();
			d_vectors[i].setInput(new vtkPolyDataMapper());
			d_scalars[i].setVisible(false);
			d_vectors[i].setVisible(false);
		}
	}

	@Override
	public void addToScene(ModelView mv) {
		mv.getMainScene().addObjects(d_scalars);
		mv.getMainScene().addObjects(d_vectors);
	}

	@Override
	public void removeFromScene(ModelView mv) {
		mv.getMainScene().removeObjects(d_scalars);
		mv.getMainScene().removeObjects(d_vectors);
	}

	/** Takes up each plane's current pipeline output, colours and visibility. */
	@Override
	public void update(ModelView mv, Events events) {
		boolean shown = mv.isVisible(SliceFilter.class);
		for (int i = 0; i < d_planes.length; i++) {
			SlicePlane p = d_planes[i];
			// Arrows take their colour from VectorProps, so a plane without them shows no arrows
			// even when its vectors are set visible.
			boolean sc = shown && p.isScalarVisible(), vec = shown && p.isVectorVisible() && p.getVectorProps() != null;
			d_scalars[i].setVisible(sc);
			d_vectors[i].setVisible(vec);
			// Only visible displays get a fresh mapper; hidden ones keep their last one.
			if (sc) {
				vtkPolyDataMapper m = new vtkPolyDataMapper();
				m.SetInputConnection(p.getScalarSource());
				m.SetScalarModeToUseCellData();
				ScalarProps sp = p.getScalarProps();
				if (p.getScalarMode() == SlicePlane.ScalarMode.SMOOTH) {
					// band i of n is coloured with table entry i
					d_bandTable.DeepCopy(sp.getLookupTable().getVtkTable());
					// The copied table may be log-scaled, but band indexes are evenly spaced
					// integers, so a linear scale is needed to map them one-to-one.
					d_bandTable.SetScaleToLinear();
					m.SetLookupTable(d_bandTable);
					// Offsetting by half centres each integer band in its own entry: with 4
					// colours the range is -0.5 to 3.5, cut into four bins of width 1, and band 2
					// falls in 1.5 to 2.5, which is entry 2.
					m.SetScalarRange(-0.5, sp.getNumberOfColors() - 0.5);
				} else {
					m.SetLookupTable(sp.getLookupTable().getVtkTable());
					m.UseLookupTableScalarRangeOn();
				}
				d_scalars[i].setInput(m);
			}
			if (vec) {
				vtkPolyDataMapper m = new vtkPolyDataMapper();
				m.SetInputConnection(p.getVectorSource());
				m.ScalarVisibilityOff();
				java.awt.Color c = p.getVectorProps().getSolidColor();
				// AWT colour components (0-255) are scaled to VTK's 0-1 range.
				d_vectors[i].getProps().SetColor(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0);
				d_vectors[i].setInput(m);
			}
		}
	}

	@Override
	public void update(ModelView mv, ObvaLioDoc doc) {
		update(mv, (Events) null);
	}
}
