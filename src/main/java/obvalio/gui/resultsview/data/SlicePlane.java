/*
 * Builds and lazily refreshes VTK pipelines that slice a scalar grid and a vector dataset with one
 * shared plane, giving either banded-contour or raw-cut scalars plus sampled arrow glyphs. Setters
 * only record state and call changedEvt(true), which sets d_vtkDirty; the pipeline is rebuilt in
 * updateVtkData when getScalarSource or getVectorSource is next called. Vector data takes one of
 * three routes: cell-only vectors go through a cell-to-point converter, point-bearing datasets go
 * straight to the cutter, and cell-less point clouds are thinned into a thin band around the plane
 * and projected onto it. Plane, visibility flags and scalar mode round-trip through Attributes
 * under four fixed keys.
 */
package obvalio.gui.resultsview.data;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.core.Attributes;
import obvalio.gui.modelview.util.ScalarProps;

import thunderheadeng.geometry.Plane3d;

import vtk.vtkAlgorithmOutput;
import vtk.vtkBandedPolyDataContourFilter;
import vtk.vtkCellData;
import vtk.vtkCellDataToPointData;
import vtk.vtkCutter;
import vtk.vtkDataArray;
import vtk.vtkDataObject;
import vtk.vtkDataSet;
import vtk.vtkDoubleArray;
import vtk.vtkExtractGeometry;
import vtk.vtkGlyph3D;
import vtk.vtkImplicitBoolean;
import vtk.vtkLookupTable;
import vtk.vtkMaskPoints;
import vtk.vtkPassThrough;
import vtk.vtkPlane;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;

/**
 *  Presents a slice plane including scalar and vector results.
 */

public class SlicePlane extends ResultsObj {
	/**
	 * SMOOTH makes getScalarSource return the banded contour output; CELL returns the raw cutter
	 * output.
	 */
	public enum ScalarMode { CELL, SMOOTH };

	private ScalarProps d_scalarProps;
	private VectorProps d_vectorProps;
	
	private Plane3d d_plane;
	
	private boolean d_showScalar;
	private boolean d_showVectors;
	
	private ScalarMode d_scalarMode;
	

	private vtkCutter d_cutPlane;
	private vtkBandedPolyDataContourFilter d_bandFilter;	
	private vtkCutter d_vectorCutPlane;
	private vtkGlyph3D d_vectorGlyphFilter;
	
	/**
	 * Starts true so the first source request builds the pipeline. Any changedEvt(true) sets it;
	 * it is cleared at the end of updateVtkData or by clearSliceVectors.
	 */
	private boolean d_vtkDirty = true;
	
	private vtkCellDataToPointData d_vecCellToPoint;
	/**
	 * Holds the latest vector dataset so the cutter and converter can be connected to its port
	 * before data arrives; updateVtkData reads the dataset back from its input slot.
	 */
	private final vtkPassThrough d_vectorLiveSrc = new vtkPassThrough();
	/**
	 * Identity of the last dataset given to setVectorInputData, compared by reference to detect a
	 * repeat of the same object.
	 */
	private vtkDataSet d_lastVectorInput = null;

	/**
	 * Random point sampler placed between the cutter (or band) and the glyph filter; an on-ratio
	 * of N keeps roughly one point in N.
	 */
	private vtkMaskPoints d_maskPoints;

	private vtkPolyData d_vectorSlicePoly;

	private vtkPolyDataMapper d_vectorMapper;
	private vtkExtractGeometry d_vectorSliceExtractor;

	private double d_vectMin = Double.NaN;
	private double d_vectMax = Double.NaN;
	private boolean d_clipOutside = false;

	/**
	 * Set by setVoronoiCellCenteredInput. While the flag is true, updateVtkData uses this polydata
	 * instead of the live source input.
	 */
	private vtkPolyData d_voronoiCellCenteredPoly = null;
	private boolean      d_usingVoronoiCellCenteredPoly = false;
	
	private vtkPlane d_vecBandPlaneUp = null;
	private vtkPlane d_vecBandPlaneDn = null;
	private vtkImplicitBoolean d_vecBand = null;
	private vtkExtractGeometry d_vecExtractGeom = null;
	private boolean d_voronoiCellCenteredMode = false;
	private final vtkPolyData d_emptyPoly = new vtkPolyData();

	private vtkExtractGeometry d_pointBandExtract;
	private VectorProps d_vecProps;
	
	/**
	 * Both overlays start hidden in SMOOTH mode. The fixed links wired here are: live source to
	 * the vector cutter and to the converter, and vector cutter to the sampler.
	 */
	public SlicePlane(ScalarProps scalars, VectorProps vectors) {
		d_scalarProps = scalars;
		d_vectorProps = vectors;
		
		d_plane = new Plane3d(1.0, 0.0, 0.0, 0.0);
		d_cutPlane = new vtkCutter();
		
		d_showScalar = false;
		d_scalarMode = ScalarMode.SMOOTH; // Default to smooth
		d_bandFilter = new vtkBandedPolyDataContourFilter();
		// Band output scalars are band indices, not the interpolated data values.
		d_bandFilter.SetScalarModeToIndex();
		
		d_showVectors = false;
		 
		d_vectorCutPlane = new vtkCutter();
	
		d_vectorGlyphFilter = new vtkGlyph3D();

		// vector point sampler (0..1 percentage converted to onRatio)
		d_maskPoints = new vtkMaskPoints();
		d_maskPoints.RandomModeOn();
		d_maskPoints.SetOnRatio(1); // start at 100% i.e  keep every point
		d_maskPoints.SetInputConnection(d_vectorCutPlane.GetOutputPort());

		d_vecCellToPoint = new vtkCellDataToPointData();
		// The converter output then carries only the interpolated point arrays, not the original
		// cell arrays.
		d_vecCellToPoint.PassCellDataOff();
		d_vecCellToPoint.SetInputConnection(d_vectorLiveSrc.GetOutputPort());
		
	
		d_vectorCutPlane.SetInputConnection(d_vectorLiveSrc.GetOutputPort());

		d_vectorGlyphFilter.OrientOn();
		// Every glyph copies the geometry from the port returned by Arrow.getData().
		d_vectorGlyphFilter.SetSourceConnection(Arrow.getData());
		// These are only initial settings. setVectorInputData switches scaling to the vector, and
		// updateVtkData switches it back to the scalar whenever vectors are shown.
		d_vectorGlyphFilter.SetScaleModeToScaleByScalar();
		d_vectorGlyphFilter.SetScaleFactor(1.0);
		d_vectorGlyphFilter.SetVectorModeToUseVector();
		d_vectorGlyphFilter.SetColorModeToColorByVector();

		// Vector band bounded by two planes
		d_vecBandPlaneUp = new vtkPlane();
		d_vecBandPlaneDn = new vtkPlane();

		// The intersection keeps only the region inside both planes' half-spaces; neither plane
		// gets an origin or normal here.
		d_vecBand = new vtkImplicitBoolean();
		d_vecBand.SetOperationTypeToIntersection();
		d_vecBand.AddFunction(d_vecBandPlaneUp);
		d_vecBand.AddFunction(d_vecBandPlaneDn);
	}

	/**
	 * Props are applied first, then plane and flags, and each setter fires its own change event.
	 */
	public void loadAttributeSet(Attributes attr, ScalarProps scalarProps, VectorProps vectorProps) {
		setScalarProps(scalarProps);
		setVectorProps(vectorProps);
		setPlane((Plane3d)attr.get("RESULTS_slice_plane"));
		setScalarVisible(attr.getBool("RESULTS_slice_scalar"));
		setVectorsVisible(attr.getBool("RESULTS_slice_vector"));
		
		// Only the exact enum name of CELL selects CELL. Any other stored string, including
		// SMOOTH, selects SMOOTH.
		if (attr.getString("RESULTS_slice_mode").equals(ScalarMode.CELL.toString()))
			setScalarMode(ScalarMode.CELL);
		else
			setScalarMode(ScalarMode.SMOOTH);
	}
	
	/**
	 * Writes the same four keys that loadAttributeSet reads. Mode is stored as the enum name so
	 * the comparison there matches; scalar and vector props are not stored.
	 */
	public Attributes saveAttributeSet() {
		Attributes attr = new Attributes(null);
		attr.add("RESULTS_slice_plane", getPlane());
		attr.add("RESULTS_slice_scalar", Boolean.valueOf(isScalarVisible()));
		attr.add("RESULTS_slice_vector", Boolean.valueOf(isVectorVisible()));
		attr.add("RESULTS_slice_mode", getScalarMode().toString());
		return attr;
	}
	
	/* null-safe getter across getter naming variants */
	private static double vpDouble(Object vp, double def, String... names) {
	    if (vp == null) return def;
	    for (String n : names) {
	        try {
	            Object v = vp.getClass().getMethod(n).invoke(vp);
	            if (v instanceof Number) return ((Number) v).doubleValue();
	        } catch (Throwable ignore) {}
	    }
	    return def;
	}

	/**
	 * Same lookup as vpDouble, but intValue truncates fractional results, e.g. 2.9 becomes 2.
	 */
	private static int vpInt(Object vp, int def, String... names) {
	    if (vp == null) return def;
	    for (String n : names) {
	        try {
	            Object v = vp.getClass().getMethod(n).invoke(vp);
	            if (v instanceof Number) return ((Number) v).intValue();
	        } catch (Throwable ignore) {}
	    }
	    return def;
	}

	/**
	 * No event and no rebuild when the mode is unchanged.
	 */
	public void setScalarMode(ScalarMode mode) {
		if (d_scalarMode == mode)
			return;
		
		d_scalarMode = mode;
		
		changedEvt(true);
	}
	
	public ScalarMode getScalarMode() {
		return d_scalarMode;
	}
	
	public ScalarProps getScalarProps() {
		return d_scalarProps;
	}
	
	public VectorProps getVectorProps() {
		return d_vectorProps;
	}
	
	/**
	 * Unlike the public setters, this fires a change event even when the same props object is
	 * passed.
	 */
	private void setScalarProps(ScalarProps props) {
		d_scalarProps = props;
		changedEvt(true);
	}
	
	private void setVectorProps(VectorProps props) {
		d_vectorProps = props;
		changedEvt(true);
	}
	
	/**
	 * Rebuilds first if dirty. The returned port depends on the mode, so callers must fetch it
	 * again after a mode change.
	 */
	public vtkAlgorithmOutput getScalarSource() {
		updateVtkData();
		
		return d_scalarMode == ScalarMode.SMOOTH ? d_bandFilter.GetOutputPort() : d_cutPlane.GetOutputPort();
	}
	
	public vtkAlgorithmOutput getVectorSource() {
		updateVtkData();
		
		return d_vectorGlyphFilter.GetOutputPort();
	}
	
	/**
	 * The three setters each fire their own change events between the superclass's pause and
	 * resume calls.
	 */
	public void config(Plane3d plane, boolean showScalar, boolean showVectors) {
		pause();
		
		setPlane(plane);
		setScalarVisible(showScalar);
		setVectorsVisible(showVectors);
		
		resume();
	}
	
	/**
	 * OR-ing means a call with false never cancels a pending rebuild.
	 */
	public void changedEvt(boolean dirtyVtk, Object details) {
		d_vtkDirty |= dirtyVtk;
		
		super.changedEvt(details);
	}
	
	public void changedEvt(boolean dirtyVtk) {
		changedEvt(dirtyVtk, new Object[0]);
	}
	
	/**
	 * Scalar input is always replaced. A null vectorData keeps the previous vector input rather
	 * than clearing it.
	 */
	public void setGridData(vtkDataSet scalarData, vtkDataSet vectorData) {
	
		d_cutPlane.SetInputData(scalarData);
		if (vectorData != null) {
			d_vectorLiveSrc.SetInputData(vectorData);
			d_vectorLiveSrc.Modified();
		}
		changedEvt(true);
	}

	/**
	 * Picks a route for the vector data: null detaches the vector chain; the same non-poly object
	 * is only marked modified; cell-less polydata goes to setVoronoiCellCenteredInput; cell-only
	 * vectors go through the converter; anything else feeds the cutter directly.
	 */
	public void setVectorInputData(vtkDataSet vectorData) {

		// Reset first so an earlier cell-centered poly cannot take precedence over this input in
		// updateVtkData.
		d_usingVoronoiCellCenteredPoly = false;
	    d_voronoiCellCenteredPoly = null;

		if (vectorData == null) {
			System.out.println("  [SlicePlane] vectorData is NULL");
		}
	
		
		if (vectorData == null) {
			d_lastVectorInput = null;
		    d_vecCellToPoint.SetInputData((vtkDataSet) null);
		    d_vectorCutPlane.SetInputData((vtkDataSet) null);
		    d_vectorGlyphFilter.SetInputConnection(null);
		    d_vtkDirty = true;
		    changedEvt(true);
		    return;
		  }

        boolean isPoly = (vectorData instanceof vtkPolyData);

		boolean sameInput = (d_lastVectorInput == vectorData);
		// Polydata is excluded, so a repeated polydata object is routed again and can still reach
		// the cell-less branch.
		if (sameInput && !isPoly) {
		    // same input: just mark the pipeline modified
		    d_vectorLiveSrc.SetInputData(vectorData);
		    d_vectorLiveSrc.Modified();
		    if (d_vecCellToPoint != null) d_vecCellToPoint.Modified();
		    if (d_maskPoints != null)    d_maskPoints.Modified();
		    d_vectorCutPlane.Modified();
		    d_vectorGlyphFilter.Modified();
		    d_vtkDirty = true;
		    changedEvt(true);
		    return;
		}

		d_lastVectorInput = vectorData;
		vtkCellData cellData = vectorData.GetCellData();
		
		// Polydata with points but no cells is a bare point cloud, and the cutter produces nothing
		// from it because it slices cells.
		if (vectorData instanceof vtkPolyData && vectorData.GetNumberOfCells() == 0) {
		    setVoronoiCellCenteredInput((vtkPolyData) vectorData);
		    return;
		}
		vtkPointData pointData = vectorData.GetPointData();

		boolean hasCellVec = (cellData != null && cellData.GetVectors() != null);
		boolean hasPointVec = (pointData != null && pointData.GetVectors() != null);
		// Conversion is needed only when vectors exist on cells alone; if point vectors are
		// present, they are used as they are.
		boolean cellOnlyToConvert = hasCellVec && !hasPointVec;

		// The cutter is rewired to the converter output, and Update runs the conversion at once
		// instead of waiting for a render.
		if (cellOnlyToConvert) {
		    d_vecCellToPoint.SetInputData(vectorData);
		    d_vecCellToPoint.Update();
		    d_vecCellToPoint.GetOutput();
		    d_vectorCutPlane.SetInputConnection(d_vecCellToPoint.GetOutputPort());
		    d_vectorGlyphFilter.SetInputConnection(d_vectorCutPlane.GetOutputPort());
		} else {
		    // Point-based 
		    d_vecCellToPoint.SetInputData((vtkDataSet) null);

		    // Setting input data on the cutter replaces its connection to the live source.
		    d_vectorCutPlane.SetInputData(vectorData);
		}

		d_vectorCutPlane.Update();
		d_vectorCutPlane.GetOutput();

		// The sampler is created in the constructor, so in practice the glyph filter reads sampled
		// cutter points.
		if (d_maskPoints != null) {
		    d_maskPoints.SetInputConnection(d_vectorCutPlane.GetOutputPort());
		    d_maskPoints.Modified();
		    d_vectorGlyphFilter.SetInputConnection(d_maskPoints.GetOutputPort());
		} else {
		    d_vectorGlyphFilter.SetInputConnection(d_vectorCutPlane.GetOutputPort());
		}
		// Show & size vectors
		d_vectorGlyphFilter.ScalingOn();
		// Scaling by vector magnitude lasts only until the next updateVtkData with vectors shown,
		// which sets scale-by-scalar.
		d_vectorGlyphFilter.SetScaleModeToScaleByVector();
		d_vectorGlyphFilter.Modified(); 
		d_vectorCutPlane.Modified();

		d_vtkDirty = true;
		changedEvt(true);

		d_vectorGlyphFilter.GetOutput();
	}
	
	/**
	 * A null or empty poly clears every vector stage. Otherwise the poly is stored, and its arrays
	 * named "Vectors" and "Magnitude" become the active vectors and scalars on the caller's own
	 * point data; a missing array is only logged.
	 */
	public void setVoronoiCellCenteredInput(vtkPolyData poly) {
	    if (poly == null || poly.GetNumberOfPoints() == 0) {
	        d_lastVectorInput = null;
	        d_voronoiCellCenteredPoly = null;
	        d_usingVoronoiCellCenteredPoly = false;
	        if (d_maskPoints != null) { d_maskPoints.SetInputData((vtkPolyData) null); d_maskPoints.Modified(); }
	        d_vectorGlyphFilter.SetInputData((vtkPolyData) null);
	        d_vectorGlyphFilter.Modified();

	        if (d_vectorCutPlane != null) { d_vectorCutPlane.SetInputData((vtkDataSet) null); d_vectorCutPlane.Modified(); }
	        d_vtkDirty = true;
	        changedEvt(true);
	        return;
	    }

		d_lastVectorInput = poly;
		d_voronoiCellCenteredPoly = poly;
		d_usingVoronoiCellCenteredPoly = true;

		// The cutter is detached because a cell-less poly yields no cut. The band around the plane
		// is built later in updateVtkData.
		d_vectorCutPlane.SetInputData((vtkDataSet) null);
		d_vectorCutPlane.Modified();

		vtkPointData pd = poly.GetPointData();
		if (pd != null) {
			if (pd.HasArray("Vectors") != 0) {
				pd.SetVectors(pd.GetArray("Vectors"));
				pd.SetActiveVectors("Vectors");
			}
			else {
				System.out.println("  [SlicePlane] (Voronoi) WARNING: POINT_DATA has no 'Vectors' array");
			}
			if (pd.HasArray("Magnitude") != 0) {
				pd.SetScalars(pd.GetArray("Magnitude"));
				pd.SetActiveScalars("Magnitude");
			}
			else {
				System.out.println("  [SlicePlane] (Voronoi) WARNING: POINT_DATA has no 'Magnitude' array");
			}
		} 
		else {
			System.out.println("  [SlicePlane] (Voronoi) WARNING: polydata has no POINT_DATA at all");
		}

		d_vectorGlyphFilter.ScalingOn();
		d_vectorGlyphFilter.SetScaleModeToScaleByVector();
		d_vectorGlyphFilter.Modified();

		// Update failures here are only logged; the change event below still fires.
		try {
			if (d_maskPoints != null) {
				d_maskPoints.Update();
			}
			d_vectorGlyphFilter.Update();
		}
		catch (Throwable t) {
			System.out.println("[SlicePlane] Voronoi glyph Update() failed: " + t.getMessage());
		}

		d_vtkDirty = true;
		changedEvt(true);
	}
	
	/**
	 * For when a dataset already in the pipeline has changed in place: it marks the stages
	 * modified without rerouting anything.
	 */
	public void refreshSliceVectorsNow() {
		d_vectorLiveSrc.Modified();

	    d_vectorCutPlane.Modified();
		d_vectorGlyphFilter.Modified();

		changedEvt(true);
	}
      	
	/**
	 * Compared with Plane3d.equals, so an equal plane causes no rebuild. The plane is stored by
	 * reference.
	 */
	public void setPlane(Plane3d plane) {
		if (d_plane.equals(plane))
			return;
	
		d_plane = plane;
		changedEvt(true);
	}
	
	public Plane3d getPlane() {
		return d_plane;
	}
	
	/**
	 * Visibility changes also dirty the pipeline and pass VISIBILITY as the event detail.
	 */
	public void setScalarVisible(boolean showScalar) {
		if (d_showScalar == showScalar)
			return;
		
		d_showScalar = showScalar;
		changedEvt(true, VISIBILITY);
	}
	
	public boolean isScalarVisible() {
		return d_showScalar;
	}
	
	public void setVectorsVisible(boolean showVectors) {
		if (d_showVectors == showVectors)
			return;
		
		d_showVectors = showVectors;
		changedEvt(true, VISIBILITY);
	}
	
	public boolean isVectorVisible() {
		return d_showVectors;
	}

	/**
	 * The argument is used directly as the on-ratio, raised to at least 1, so 4 keeps about every
	 * fourth point. A later updateVtkData with vectors shown recomputes the ratio from the vector
	 * props percentage.
	 */
	public void applyVectorSamplerOnRatio(final int every01to100) {
		try {
			int onRatio = every01to100;
			if (onRatio < 1) onRatio = 1;
			if (d_maskPoints != null) {
				d_maskPoints.SetOnRatio(onRatio);
				d_maskPoints.Modified();
			}
		}
		catch (Throwable t) {
			System.out.println("[SlicePlane] applyVectorSamplerOnRatio: " + t.getMessage());
		}
		update(); // refresh
	}

	/**
	 * Converts a 0..1 sample fraction into an on-ratio and sets the glyph scale factor, then
	 * updates the pipeline at once. All failures are only logged.
	 */
	public void applyVectorControlsFromProps(final double scale01to3, final double unused, final double sampleFrac_0to1) {
		try {
			// sampler
			if (d_maskPoints != null) {
				// A fraction of zero or below means keep every point.
				double f = sampleFrac_0to1 <= 0 ? 1.0 : sampleFrac_0to1;
				int onRatio = 1;
				// On-ratio is round(1/f): 0.3 gives round(3.33) = 3, and 0.4 gives round(2.5) = 3.
				// A fraction of 1 or more keeps ratio 1.
				if (f > 0 && f < 1) onRatio = (int) Math.round(1.0 / f);
				if (onRatio < 1) onRatio = 1;
				d_maskPoints.SetOnRatio(onRatio);
				d_maskPoints.Modified();
			} 
			else {
				System.out.println("  [SlicePlane] d_maskPoints is NULL sampler not applied");
			}

			if (d_vectorGlyphFilter != null) {
				double s = scale01to3;
				if (Double.isNaN(s) || !Double.isFinite(s)) s = 1.0;
				d_vectorGlyphFilter.SetScaleFactor(s);
				d_vectorGlyphFilter.Modified();
			} 
			else {
				System.out.println("  [SlicePlane] d_vectorGlyphFilter is NULL scale not applied");
			}

			// Forces the sampler and glyph stages to execute now so the new ratio and scale appear
			// without waiting for a render.
			if (d_maskPoints != null) { d_maskPoints.Modified(); d_maskPoints.Update(); }
			if (d_vectorGlyphFilter != null) { d_vectorGlyphFilter.Modified(); d_vectorGlyphFilter.Update(); }

			try {
				if (d_maskPoints != null) { d_maskPoints.Modified(); d_maskPoints.Update(); }
				if (d_vectorGlyphFilter != null) { d_vectorGlyphFilter.Modified(); d_vectorGlyphFilter.Update(); }
				if (d_vectorMapper != null) { d_vectorMapper.Modified(); d_vectorMapper.Update(); }
			} 
			catch (Throwable t) {
				System.out.println("[SlicePlane] force-update failed: " + t.getMessage());
			}

			d_vtkDirty = true;
			changedEvt(true);
		}
		catch (Throwable t) {
			System.out.println("[SlicePlane] applyVectorControlsFromProps(): " + t.getMessage());
		}
	}

	/**
	 * Only marks the pipeline dirty and notifies; the rebuild happens on the next source request.
	 */
	public void update() {
		changedEvt(true);
	}
	
	private final vtkPolyData d_emptyVectorPoly = new vtkPolyData();
	/**
	 * Feeds the sampler and glyph filter a polydata with zero points, so the glyph output becomes
	 * empty rather than stale. The cutter keeps its input.
	 */
	private void clearSliceVectors(String reason) {
		d_vectorGlyphFilter.SetInputConnection(null);

		// An explicit empty point set gives the filters a valid dataset with zero points.
		vtkPolyData emptyFlat = new vtkPolyData();
		emptyFlat.SetPoints(new vtkPoints()); // 0 points

		try {
			d_vectorGlyphFilter.SetInputConnection(null);
		}
		catch (Throwable ignore) {}

		if (d_maskPoints != null) {
			try {
				d_maskPoints.SetInputData(emptyFlat);
				d_maskPoints.Modified();
			}
			catch (Throwable ignore) {}
		}

		d_vectorGlyphFilter.SetInputData(emptyFlat);
		d_vectorGlyphFilter.Modified();

		// Cleared so the empty result stands until the next change; updateVtkData returns right
		// after calling this.
		d_vtkDirty = false;
		System.out.println("[SlicePlane] clearSliceVectors(): " + reason);
	}




 	/**
 	 * Runs only when dirty. Step order matters: the cut function must be set before the scalar
 	 * bands and the vector cut read the cutter outputs.
 	 */
 	private void updateVtkData() {
		if (!d_vtkDirty)
			return;

		// --- 1) Build the cutting plane from current Plane3d ---
		vtkPlane vtkPlane = new vtkPlane();
		Point3d po = d_plane.getPointOnPlane();
		Vector3d n  = d_plane.getNormal();
		// Unit normal for the vtkPlane; the same vector is passed on to buildBandPolyData.
		n.normalize();
		vtkPlane.SetOrigin(po.x, po.y, po.z);
		vtkPlane.SetNormal(n.x, n.y, n.z);

		// Drive both cutters so scalars and vectors use the same slice
		d_vectorCutPlane.SetCutFunction(vtkPlane);
		// A new vtkPlane is built on each rebuild, and both cutters share it.
		d_cutPlane.SetCutFunction(vtkPlane);

		// --- 2) Scalars for the slice ---
		if (d_scalarMode == ScalarMode.SMOOTH) {
			// The band filter reads the cutter output only in SMOOTH mode.
			d_bandFilter.SetInputConnection(d_cutPlane.GetOutputPort());

			// Log spacing gives nColor+1 boundaries evenly spaced in log10. For example, min 1,
			// max 1000 and 3 colors give a log range of 0..3 and values 1, 10, 100, 1000.
			if (d_scalarProps.isLogarithmic()) {
				int nColor = d_scalarProps.getNumberOfColors();
				double[] range = new double[] { d_scalarProps.getMin(), d_scalarProps.getMax() };

				vtkLookupTable lut = new vtkLookupTable();
				double[] logRange = new double[2];
				lut.GetLogRange(range, logRange);

				// Clears earlier values before SetValue refills the list from index 0.
				d_bandFilter.SetNumberOfContours(0);
				for (int i = 0; i < nColor + 1; i++) {
					double v = Math.pow(10,
							logRange[0] + (i * (logRange[1] - logRange[0]) / nColor));
					d_bandFilter.SetValue(i, v);
				}
			}
			else {
				// Linear spacing: 4 colors over 0..100 give five boundaries, 0, 25, 50, 75, 100.
				d_bandFilter.GenerateValues(d_scalarProps.getNumberOfColors() + 1,
						d_scalarProps.getMin(), d_scalarProps.getMax());
			}
			d_bandFilter.SetClipping(d_scalarProps.isClipping() ? 1 : 0);

			// Without clipping, the outer boundaries become ±MAX_VALUE, so data below min or above
			// max falls into the first or last band instead of being dropped. With 0..100 and 4
			// colors, the boundaries become -MAX, 25, 50, 75, +MAX.
			if (!d_scalarProps.isClipping()) {
				d_scalarProps.getDataRange();
				d_bandFilter.SetValue(0, -Double.MAX_VALUE);
				d_bandFilter.SetValue((int)d_bandFilter.GetNumberOfContours() - 1, Double.MAX_VALUE);
			}
		}
		else {
			// In CELL mode the band filter is detached; getScalarSource then returns the cutter
			// directly.
			d_bandFilter.SetInputConnection(null);
		}

		// --- 3) Vectors (point) for the slice ---
		if (d_showVectors) {
			// Use the cell-centered poly if set, otherwise the live vector input
			vtkDataObject ptObj;
			// Cell-centered polydata set by setVoronoiCellCenteredInput takes precedence over the
			// live source input.
			if (d_usingVoronoiCellCenteredPoly && d_voronoiCellCenteredPoly != null) {
				ptObj = d_voronoiCellCenteredPoly;            // cell-centered POLY (POINT arrays)
			} 
			else {
				ptObj = d_vectorLiveSrc.GetInputDataObject(0, 0);
			}
			vtkDataSet pt = (ptObj instanceof vtkDataSet) ? (vtkDataSet) ptObj : null;
			// A dataset with no cells cannot be cut, so it takes the thin-band branch.
			boolean pointOnly = (pt != null && pt.GetNumberOfCells() == 0);
			vtkDataSet glyphInput;

			if (pointOnly && pt != null) {
				// ---- POINT_CLOUD : thin-band cut
				vtkPolyData inPoly = (pt instanceof vtkPolyData) ? (vtkPolyData) pt : null;
				if (inPoly == null) {
					clearSliceVectors("pointOnly: ds not polydata");
					return;
				}

				// Estimate thickness from bounding box
				double[] bb = inPoly.GetBounds(); // [xmin,xmax,ymin,ymax,zmin,zmax]
				// Example: a 10×10×10 box gives a diagonal of about 17.32 and an eps of about
				// 0.052.
				double dx = (bb[1] - bb[0]);
				double dy = (bb[3] - bb[2]);
				double dz = (bb[5] - bb[4]);
				double diag = Math.sqrt(dx * dx + dy * dy + dz * dz);
				double eps = 0.003 * diag; // 0.3% of model diagonal
				// A single point or degenerate bounds give zero, so a tiny positive width is used
				// instead.
				if (!Double.isFinite(eps) || eps <= 0) eps = 1.0e-9;

				// Pick all points within eps of the plane; project to plane
				vtkPolyData band = buildBandPolyData(inPoly, po, n, eps);
				// Both returns leave the glyph output empty and skip the rest of the rebuild.
				if (band == null || band.GetNumberOfPoints() == 0) {
					clearSliceVectors("pointOnly band empty (outside domain)");
					return;
				}

				// Sampler/glyph on the band
				double pct = (d_vectorProps != null) ? d_vectorProps.getPercentage() : 1.0;
				// Non-finite, zero, negative or above-1 percentages mean keep every point; 0.25
				// gives an on-ratio of 4.
				if (!Double.isFinite(pct) || pct <= 0 || pct > 1) pct = 1.0;

				if (d_maskPoints == null) d_maskPoints = new vtkMaskPoints();
				d_maskPoints.RandomModeOn();
				d_maskPoints.SetInputData(band);
				int onRatio = 1;
				if (pct < 1.0) { onRatio = (int) Math.round(1.0 / pct); if (onRatio < 1) onRatio = 1; }
				d_maskPoints.SetOnRatio(onRatio);
				d_maskPoints.Modified();

				d_vectorGlyphFilter.SetInputConnection(d_maskPoints.GetOutputPort());
				d_vectorGlyphFilter.Modified();

				// The band is used only to detect which arrays exist; the glyph filter reads the
				// sampler output.
				glyphInput = band;
			}
			else {
				// When pt is null, the cutter keeps whatever input it already has.
				if (pt != null) {
					d_vectorCutPlane.SetInputData(pt);
					d_vectorCutPlane.Modified();
					d_vectorCutPlane.Update();
					vtkDataObject co = d_vectorCutPlane.GetOutputDataObject(0);
					int nCutPts = 0;
					if (co instanceof vtkDataSet) { nCutPts = (int)((vtkDataSet) co).GetNumberOfPoints(); }
					if (!(co instanceof vtkDataSet) || nCutPts == 0) {
						clearSliceVectors("outside domain: cutter output empty");
						return;
					}
				}
				// sampler on the cutter output
				double pct = (d_vectorProps != null) ? d_vectorProps.getPercentage() : 1.0;
				// NaN fails both tests, but round(1/NaN) is 0, which the clamp below raises to 1.
				if (pct <= 0 || pct > 1) pct = 1.0;
				if (d_maskPoints == null) d_maskPoints = new vtkMaskPoints();
				d_maskPoints.SetInputConnection(d_vectorCutPlane.GetOutputPort());

			d_vectorCutPlane.Update();

		// Logs the point count of the vector input pt, or -1 when there is none.
		System.out.println("[SlicePlane] cut pts=" + (pt == null ? -1 : pt.GetNumberOfPoints())
			+ " showVectors=" + d_showVectors);

				// Rechecked after Update so that the pt-null case, which skipped the earlier
				// check, is also caught.
				vtkDataSet filt = d_vectorCutPlane.GetOutput();
				if (filt ==null || filt.GetNumberOfPoints() == 0) {
					clearSliceVectors("outside domain: cutter output empty");
					return;
				}

				// A percentage of 0.3 gives round(3.33) = 3, so about one cut point in three gets
				// a glyph.
				int onRatio = (int) Math.round(1.0 / pct);
				if (onRatio < 1) onRatio = 1;
				d_maskPoints.SetOnRatio(onRatio);
				d_maskPoints.RandomModeOn();
				d_maskPoints.Modified();

				d_vectorGlyphFilter.SetInputConnection(d_maskPoints.GetOutputPort());

				glyphInput = filt;
			}

			// Select arrays for mapping scalars/vectors into glyphs (if present)
			// attribute association: 0 = point data, 1 = cell data
			int actVectorAttr = -1, actScalarAttr = -1;
			// Point arrays are preferred over cell arrays with the same name.
			if (glyphInput != null) {
				boolean hasPmag = (glyphInput.GetPointData() != null) && (glyphInput.GetPointData().HasArray("Magnitude") == 1);
				boolean hasCmag = (glyphInput.GetCellData() != null) && (glyphInput.GetCellData().HasArray("Magnitude") == 1);
				boolean hasPvec = (glyphInput.GetPointData() != null) && (glyphInput.GetPointData().HasArray("Vectors") == 1);
				boolean hasCvec = (glyphInput.GetCellData() != null) && (glyphInput.GetCellData().HasArray("Vectors") == 1);

				if (hasPmag) actScalarAttr = 0;
				else if (hasCmag) actScalarAttr = 1;

				if (hasPvec) actVectorAttr = 0;
				else if (hasCvec) actVectorAttr = 1;
			}

			// Tell the glyph filter which arrays to use (only set if we found them)
			if (actScalarAttr != -1) {
				// Index 0 picks the scalars used for scaling, and index 1 picks the vectors used
				// for orientation.
				d_vectorGlyphFilter.SetInputArrayToProcess(
						0, 0, 0, actScalarAttr, "Magnitude");
			}
			if (actVectorAttr != -1) {
				d_vectorGlyphFilter.SetInputArrayToProcess(
						1, 0, 0, actVectorAttr, "Vectors");
			}

			d_vectorGlyphFilter.OrientOn();
			d_vectorGlyphFilter.SetVectorModeToUseVector();
			// Glyph length follows the Magnitude scalar times the props scale, overriding the
			// scale-by-vector set in setVectorInputData.
			d_vectorGlyphFilter.SetScaleModeToScaleByScalar();
			d_vectorGlyphFilter.SetScaleFactor(d_vectorProps.getScale());

			// Nudge pipeline so changes propagate
			d_vectorLiveSrc.Modified();
			d_vectorCutPlane.Modified();
			d_vectorGlyphFilter.Modified();
		}

		if (d_vectorGlyphFilter.GetInput() instanceof vtkDataSet) {
			vtkDataSet gIn = (vtkDataSet) d_vectorGlyphFilter.GetInput();
			if (gIn.GetPointData() != null && gIn.GetPointData().GetScalars() != null) {}
			if (gIn.GetCellData() != null && gIn.GetCellData().GetScalars() != null) {}
		}

		// Reached only when no branch above returned early through clearSliceVectors.
		d_vtkDirty = false;
	}	

	/**
	 * Returns the input points that lie within the band half-width of the plane, projected onto
	 * it, with "Vectors" and "Magnitude" copied to the matching output index.
	 */
	private vtkPolyData buildBandPolyData(
			vtkPolyData inPoly,
			Point3d po,
			Vector3d nIn,
			double eps) {
		// Returns null for empty input or a zero normal; the caller treats null like an empty
		// band.
		if (inPoly == null || inPoly.GetNumberOfPoints() == 0) return null;

		// Normalize normal
		Vector3d n = new Vector3d(nIn);
		double nlen = n.length();
		if (nlen == 0) return null;
		n.normalize();

		// 1) find min abs distance to plane to avoid empty-band
		double minAbsD = Double.POSITIVE_INFINITY;
		// The first pass finds the nearest distance. If it exceeds eps, the half-width grows to
		// just above it, so with eps 0.05 and nearest 0.2 the band keeps the point(s) at 0.2.
		double[] dpt = new double[3];
		long nPts = inPoly.GetNumberOfPoints();
		for (int i = 0; i < nPts; i++) {
			inPoly.GetPoint(i, dpt);
			double sx = dpt[0] - po.x, sy = dpt[1] - po.y, sz = dpt[2] - po.z;
			// Non-finite distances are ignored, so NaN coordinates cannot become the minimum.
			double dN = Math.abs(sx * n.x + sy * n.y + sz * n.z);
			if (Double.isFinite(dN) && dN < minAbsD) minAbsD = dN;
		}
		double halfWidth = eps;
		if (Double.isFinite(minAbsD) && minAbsD > halfWidth) {
			halfWidth = Math.nextUp(minAbsD); // guarantee at least 1 point
		}

		// 2) destination

		vtkPolyData bandPoly = new vtkPolyData();
		vtkPoints bandPoints = new vtkPoints();
		bandPoly.SetPoints(bandPoints);

		// Output arrays are created only for input arrays that exist, and they are made active so
		// the glyph filter finds them by default.
		vtkPointData inPD = inPoly.GetPointData();
		vtkPointData bandPD = bandPoly.GetPointData();

		// 3) create destination arrays based on what's available
		vtkDataArray inVec = (inPD != null) ? inPD.GetArray("Vectors") : null;

		vtkDataArray inMag = (inPD != null) ? inPD.GetArray("Magnitude") : null;

		vtkDoubleArray outVec = null;
		vtkDoubleArray outMag = null;

		if (inVec != null) {
			outVec = new vtkDoubleArray();
			outVec.SetName("Vectors");
			outVec.SetNumberOfComponents(inVec.GetNumberOfComponents());
			bandPD.AddArray(outVec);
			bandPD.SetVectors(outVec);
			bandPD.SetActiveVectors("Vectors");
		}

		if (inMag != null) {
			outMag = new vtkDoubleArray();
			outMag.SetName("Magnitude");
			outMag.SetNumberOfComponents(1); // ensure scalar magnitude
			bandPD.AddArray(outMag);
			bandPD.SetScalars(outMag);
			bandPD.SetActiveScalars("Magnitude");
		}

		// 4) keep points within halfWidth of plane; copy attributes
		double[] p = new double[3], proj = new double[3];
		// Second pass: a point is kept when its signed distance is no more than halfWidth on
		// either side of the plane.
		long ppts = inPoly.GetNumberOfPoints();
		for (int i = 0; i < ppts; i++) {
			inPoly.GetPoint(i, p);
			double sx = p[0] - po.x, sy = p[1] - po.y, sz = p[2] - po.z;
			double dN = sx * n.x + sy * n.y + sz * n.z;
			if (Math.abs(dN) > halfWidth) continue; // outside band

			// Subtracting dN times the unit normal drops the point onto the plane: (0,0,0.04) with
			// a z normal through the origin becomes (0,0,0).
			proj[0] = p[0] - dN * n.x;
			proj[1] = p[1] - dN * n.y;
			proj[2] = p[2] - dN * n.z;

			// The point and its attributes are appended in the same iteration, so output indices
			// stay aligned.
			bandPoints.InsertNextPoint(proj);

			// attributes (point -> point)
			if (inVec != null && outVec != null) {
				// Reads components 0 to 2 of the input tuple at the original index i.
				outVec.InsertNextTuple3(inVec.GetComponent(i, 0), inVec.GetComponent(i, 1), inVec.GetComponent(i, 2));
			}
			if (inMag != null && outMag != null) {
				outMag.InsertNextTuple1(inMag.GetTuple1(i));
			}
		}

		bandPoints.Modified();
		bandPoly.Modified();

		// May hold zero points when no point falls within the half-width; the caller checks for
		// this.
		return bandPoly;
	}	
}
