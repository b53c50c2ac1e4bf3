/*
 * Draws flux arrows from Vectors through two glyph chains, one over the cell-vector polydata and
 * one over the connection-vector polydata, both fixed at construction. update() pushes the
 * VectorProps into both chains: thinning, glyph scale, colour table and solid colour. updateVis()
 * picks which chain is shown from the mesh type, the single-vector mode and the four filter
 * classes. Both overridden updates run these two steps in that order, and Vectors calls update()
 * after it builds new vectors.
 */
package obvalio.gui.resultsview.displays;

import java.awt.Color;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.IModelView;
import obvalio.gui.modelview.ModelView;
import obvalio.gui.modelview.displays.ADispMgr;
import obvalio.gui.modelview.displays.vtkDisplay;
import obvalio.gui.modelview.util.vtkColorTable;
import obvalio.gui.resultsview.data.Arrow;
import obvalio.gui.resultsview.data.VectorProps;
import obvalio.gui.resultsview.data.Vectors;
import obvalio.mesh.MeshVoronoi;
import thunderheadeng.util.Events;
import vtk.vtkGlyph3D;
import vtk.vtkLookupTable;
import vtk.vtkMaskPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;

/**
 * Arrows for the flux vectors: the cell vectors (VectorFilter on a rectangular mesh; on a Voronoi
 * mesh VoronoiVectorFilter with VoronoiCellVectorFilter) and the connection vectors
 * (VoronoiVectorFilter with VoronoiConnVectorFilter).
 */
public class VectorDisp extends ADispMgr {
	public static class VectorFilter {
	}

	public static class VoronoiVectorFilter {
	}

	public static class VoronoiCellVectorFilter {
	}

	public static class VoronoiConnVectorFilter {
	}

	/** Thinned points, arrows and their display. */
	private static class Glyphs {
		final vtkMaskPoints mask = new vtkMaskPoints();
		final vtkGlyph3D glyph = new vtkGlyph3D();
		final vtkPolyDataMapper mapper = new vtkPolyDataMapper();
		final vtkDisplay disp = new vtkDisplay();

		Glyphs(vtkPolyData input) {
			mask.SetInputData(input);
			// The thinned points only feed the glyph filter, so they need no vertex cells.
			mask.GenerateVerticesOff();
			glyph.SetInputConnection(mask.GetOutputPort());
			glyph.SetSourceConnection(Arrow.getData());
			glyph.OrientOn();
			glyph.SetVectorModeToUseVector();
			// Arrows are turned along and sized by the "Vectors" array, whose lengths Vectors has
			// already fitted to the magnitude range.
			glyph.SetScaleModeToScaleByVector();
			glyph.SetColorModeToColorByScalar();
			// Input array 3 is vtkGlyph3D's colour scalars, so arrows are coloured by the raw flux
			// magnitude rather than by their drawn length.
			glyph.SetInputArrayToProcess(3, 0, 0, 0, "Flux");
			mapper.SetInputConnection(glyph.GetOutputPort());
			disp.setInput(mapper);
			disp.setVisible(false);
		}
	}

	private final Vectors d_vectors;
	private final Glyphs d_cells, d_conns;
	private final vtkLookupTable d_table = new vtkColorTable().getVtkTable();

	public VectorDisp(IModelView view, Vectors vectors) {
		d_vectors = vectors;
		d_cells = new Glyphs(vectors.getPolyData());
		d_conns = new Glyphs(vectors.getConnPolyData());
	}

	public void setSingleVectorPerCell(boolean single) {
		d_vectors.setSingleVectorPerCell(single);
	}

	@Override
	public void addToScene(ModelView mv) {
		mv.getMainScene().addObjects(d_cells.disp, d_conns.disp);
	}

	@Override
	public void removeFromScene(ModelView mv) {
		mv.getMainScene().removeObjects(d_cells.disp, d_conns.disp);
	}

	/** Applies the vector properties: scale, fraction drawn, colours. */
	public void update() {
		VectorProps p = d_vectors.getVectorProps();
		// The drawn fraction becomes an on-ratio, keeping one point in every ratio points. For
		// example, 0.25 gives 4; a fraction of 0 is floored at 1e-6, giving 1000000; a fraction of
		// 1 or more gives 1, so every point is kept.
		int ratio = (int) Math.max(1, Math.round(1 / Math.max(p.getPercentage(), 1e-6)));
		// hi is never below lo+1e-30; with min and max both 0 the table range becomes 0 to 1e-30.
		double lo = p.getMin(), hi = Math.max(p.getMax(), p.getMin() + 1e-30);
		d_table.SetTableRange(lo, hi);
		// A log scale is used only for a positive lower end, since log10 of zero or a negative
		// number is undefined; this is the same test Vectors.resize uses.
		if (p.isLogarithmic() && lo > 0)
			d_table.SetScaleToLog10();
		else
			d_table.SetScaleToLinear();
		for (Glyphs g : new Glyphs[] { d_cells, d_conns }) {
			g.mask.SetOnRatio(ratio);
			g.glyph.SetScaleFactor(p.getScale());
			g.mapper.SetLookupTable(d_table);
			g.mapper.UseLookupTableScalarRangeOn();
			// Scalar colouring is on only in by-magnitude mode; otherwise the solid colour set on
			// the display's properties shows through.
			g.mapper.SetScalarVisibility(p.isColorByMagnitude() ? 1 : 0);
			Color c = p.getSolidColor();
			g.disp.getProps().SetColor(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0);
			// Marks the mask modified so that the chain through the glyphs runs again when next
			// rendered.
			g.mask.Modified();
		}
	}

	/** Shows the arrows that the filters and the vector mode ask for. */
	public void updateVis(ModelView mv) {
		// With no grid, the mesh counts as rectangular, so the cell arrows follow VectorFilter.
		boolean voronoi = d_vectors.getResultsGrid() != null && d_vectors.getResultsGrid().getMesh() instanceof MeshVoronoi;
		boolean single = d_vectors.isSingleVectorPerCell();
		boolean voronoiShown = voronoi && mv.isVisible(VoronoiVectorFilter.class);
		// On a rectangular mesh only the cell arrows can show. On a Voronoi mesh both chains need
		// VoronoiVectorFilter; single mode shows only cell arrows and otherwise only connection
		// arrows, so at most one chain is visible.
		d_cells.disp.setVisible(voronoi ? voronoiShown && single && mv.isVisible(VoronoiCellVectorFilter.class)
				: mv.isVisible(VectorFilter.class));
		d_conns.disp.setVisible(voronoiShown && !single && mv.isVisible(VoronoiConnVectorFilter.class));
	}

	@Override
	public void update(ModelView mv, Events events) {
		update();
		updateVis(mv);
	}

	@Override
	public void update(ModelView mv, ObvaLioDoc doc) {
		update(mv, (Events) null);
	}
}
