package obvalio.gui.resultsview.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.gui.resultsview.displays.VectorDisp;
import obvalio.results.IFluxData3D;
import vtk.vtkCellDataToPointData;
import vtk.vtkDataSet;
import vtk.vtkDoubleArray;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkUnstructuredGrid;

/**
 * The flux vectors of one flux variable at one timestep: one per cell (at its node, for cells
 * with a connection) or, on a Voronoi mesh, one per connection. Each set holds the "Vectors"
 * array, lengths for drawing (see VectorProps), the "Magnitude" array, their lengths (the slices
 * scale by it), and the "Flux" array, the flux's own (the arrows are coloured by it).
 */
public class Vectors {
	private final VectorProps d_props;
	private ResultsGrid d_grid;
	private VectorDisp d_disp;
	private boolean d_single = true;
	private final vtkPolyData d_cellPoly = new vtkPolyData(), d_connPoly = new vtkPolyData();
	private vtkUnstructuredGrid d_cellGrid;
	private vtkDataSet d_current;
	/** The last set made: its points, their fluxes, and the polydata they are in. */
	private List<Point3d> d_pts = new ArrayList<>();
	private List<Vector3d> d_raw = new ArrayList<>();
	private vtkPolyData d_curPoly;
	/** The grid cell of each cell vector. */
	private int[] d_ptCell = {};

	public Vectors(VectorProps props) {
		d_props = props;
	}

	public VectorProps getVectorProps() {
		return d_props;
	}

	public void setResultsGrid(ResultsGrid grid) {
		d_grid = grid;
	}

	public ResultsGrid getResultsGrid() {
		return d_grid;
	}

	public void setGridData(ResultsGrid grid) {
		setResultsGrid(grid);
	}

	public void setVectorDisplay(VectorDisp disp) {
		d_disp = disp;
	}

	/** Voronoi meshes: one vector per cell, else one per connection. */
	public void setSingleVectorPerCell(boolean single) {
		d_single = single;
	}

	public boolean isSingleVectorPerCell() {
		return d_single;
	}

	/** The vectors for slicing: the grid with cell and point vectors (rectangular mesh), else the current points. */
	public vtkDataSet getData() {
		return d_current;
	}

	/** The cell vectors' points. */
	public vtkPolyData getPolyData() {
		return d_cellPoly;
	}

	public vtkPolyData getCellCenteredSlicePolyData() {
		return d_cellPoly;
	}

	public vtkPolyData getConnPolyData() {
		return d_connPoly;
	}

	private IFluxData3D flux() {
		return (IFluxData3D) d_grid.getData3d();
	}

	private int fluxVar(int vecIx) {
		return flux().getFluxVarIndices()[vecIx];
	}

	public void updateRectVectors(int vecIx, int t) {
		makeCellVectors(vecIx, t);
		if (d_cellGrid == null) {
			d_cellGrid = new vtkUnstructuredGrid();
			d_cellGrid.CopyStructure(d_grid.getGridData());
		}
		// the grid's cells in order, those without a vector at zero
		int n = d_grid.getCellIds().length;
		vtkDoubleArray vec = array("Vectors", 3), mag = array("Magnitude", 1);
		vec.SetNumberOfTuples(n);
		mag.SetNumberOfTuples(n);
		vec.Fill(0);
		mag.Fill(0);
		vtkDoubleArray pv = (vtkDoubleArray) d_cellPoly.GetPointData().GetArray("Vectors");
		vtkDoubleArray pm = (vtkDoubleArray) d_cellPoly.GetPointData().GetArray("Magnitude");
		for (int j = 0; j < d_ptCell.length; j++) {
			vec.SetTuple3(d_ptCell[j], pv.GetComponent(j, 0), pv.GetComponent(j, 1), pv.GetComponent(j, 2));
			mag.SetValue(d_ptCell[j], pm.GetValue(j));
		}
		d_cellGrid.GetCellData().SetVectors(vec);
		d_cellGrid.GetCellData().SetScalars(mag);
		// the same at the grid's points, for the slices to cut
		vtkCellDataToPointData toPts = new vtkCellDataToPointData();
		toPts.SetInputData(d_cellGrid);
		toPts.Update();
		d_cellGrid.GetPointData().ShallowCopy(toPts.GetOutput().GetPointData());
		d_cellGrid.Modified();
		d_current = d_cellGrid;
		if (d_disp != null)
			d_disp.update();
	}

	public void updateVoronoiCellVectors(int vecIx, int t) {
		makeCellVectors(vecIx, t);
		d_current = d_cellPoly;
		if (d_disp != null)
			d_disp.update();
	}

	public void updateVoronoiConnVectors(int vecIx, int t) {
		IFluxData3D f = flux();
		List<Point3d> pts = new ArrayList<>();
		List<Vector3d> raw = new ArrayList<>();
		for (int c = 0; c < f.getNumFluxConnections(); c++) {
			pts.add(f.getFluxConnectionPoint(c));
			raw.add(f.getFluxConnectionVector(c, t, fluxVar(vecIx)));
		}
		fill(d_connPoly, pts, raw);
		d_current = d_connPoly;
		if (d_disp != null)
			d_disp.update();
	}

	/** The vector of each cell that has a connection, at its node. */
	private void makeCellVectors(int vecIx, int t) {
		IFluxData3D f = flux();
		Set<Integer> connected = new HashSet<>();
		for (int c = 0; c < f.getNumFluxConnections(); c++) {
			connected.add(f.getFluxConnectionCellA(c));
			connected.add(f.getFluxConnectionCellB(c));
		}
		List<Point3d> pts = new ArrayList<>();
		List<Vector3d> raw = new ArrayList<>();
		int[] ids = d_grid.getCellIds(), of = new int[ids.length];
		for (int k = 0; k < ids.length; k++) {
			if (!connected.contains(ids[k]))
				continue;
			of[pts.size()] = k;
			pts.add(d_grid.getMesh().getCell(ids[k]).getNode());
			raw.add(f.getFluxVector(ids[k], t, fluxVar(vecIx)));
		}
		d_ptCell = java.util.Arrays.copyOf(of, pts.size());
		fill(d_cellPoly, pts, raw);
	}

	private void fill(vtkPolyData poly, List<Point3d> pts, List<Vector3d> raw) {
		vtkPoints p = new vtkPoints();
		for (Point3d q : pts)
			p.InsertNextPoint(q.x, q.y, q.z);
		poly.SetPoints(p);
		d_pts = pts;
		d_raw = raw;
		d_curPoly = poly;
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Vector3d v : raw) {
			min = Math.min(min, v.length());
			max = Math.max(max, v.length());
		}
		d_props.setDataBounds(min <= max ? min : 0, min <= max ? max : 0);
		resize();
	}

	/**
	 * Sets the drawn lengths: from 2/(ratio+1) to 2·ratio/(ratio+1) of half the first cell's
	 * diagonal over the magnitude range (log10 when logarithmic); zero vectors get none.
	 */
	private void resize() {
		double[] b = d_grid.getGridData().GetNumberOfCells() > 0 ? d_grid.getGridData().GetCell(0).GetBounds()
				: new double[6];
		double size = Math.sqrt(Math.pow(b[1] - b[0], 2) + Math.pow(b[3] - b[2], 2) + Math.pow(b[5] - b[4], 2)) / 2;
		if (!(size > 0))
			size = 1;
		double r = d_props.getMagnitudeRatio() > 0 ? d_props.getMagnitudeRatio() : 3;
		double lo = 2 * size / (r + 1), hi = lo * r;
		boolean log = d_props.isLogarithmic() && d_props.getMin() > 0;
		double min = log ? Math.log10(d_props.getMin()) : d_props.getMin();
		double max = log ? Math.log10(d_props.getMax()) : d_props.getMax();
		vtkDoubleArray vec = array("Vectors", 3), mag = array("Magnitude", 1), flux = array("Flux", 1);
		for (Vector3d v : d_raw) {
			double m = v.length(), x = log ? Math.log10(m) : m, len;
			if (m == 0)
				len = 0;
			else if (!(max > min))
				len = size;
			else
				len = lo + (hi - lo) * Math.max(0, Math.min(1, (x - min) / (max - min)));
			double s = m == 0 ? 0 : len / m;
			vec.InsertNextTuple3(v.x * s, v.y * s, v.z * s);
			mag.InsertNextTuple1(len);
			flux.InsertNextTuple1(m);
		}
		d_curPoly.GetPointData().SetVectors(vec);
		d_curPoly.GetPointData().SetScalars(mag);
		d_curPoly.GetPointData().AddArray(flux);
		d_curPoly.Modified();
	}

	private static vtkDoubleArray array(String name, int n) {
		vtkDoubleArray a = new vtkDoubleArray();
		a.SetName(name);
		a.SetNumberOfComponents(n);
		return a;
	}

	/** Redraws the current vectors after a change of the properties. */
	public void updateVectorSizes(int vecIx, int t) {
		if (d_curPoly == null)
			return;
		resize();
		if (d_current == d_cellGrid && d_cellGrid != null)
			updateRectVectors(vecIx, t);
		else if (d_disp != null)
			d_disp.update();
	}

	/** Applies the drawn fraction. */
	public void updateVectorMask() {
		if (d_disp != null)
			d_disp.update();
	}

	/** Adds to rows (one a cell, in grid order) "x, y, z," at first, then the flux's "len, x, y, z,". */
	public void updateVectors(int vecIx, int t, String name, List<String> rows) {
		int[] ids = d_grid.getCellIds();
		List<Point3d> pts = new ArrayList<>();
		List<Vector3d> raw = new ArrayList<>();
		for (int id : ids) {
			pts.add(d_grid.getMesh().getCell(id).getNode());
			raw.add(flux().getFluxVector(id, t, fluxVar(vecIx)));
		}
		appendRows(pts, raw, rows);
	}

	/** As updateVectors, for the points of the last Voronoi set made. */
	public void appendCurrentVoronoiPolyDataToRows(int vecIx, List<String> rows) {
		appendRows(d_pts, d_raw, rows);
	}

	private static void appendRows(List<Point3d> pts, List<Vector3d> raw, List<String> rows) {
		for (int k = 0; k < pts.size(); k++) {
			Point3d p = pts.get(k);
			Vector3d v = raw.get(k);
			if (rows.size() <= k)
				rows.add(String.format("%14.6f, %14.6f, %14.6f, ", p.x, p.y, p.z));
			rows.set(k, rows.get(k) + String.format("%14.6E, %14.6E, %14.6E, %14.6E,", v.length(), v.x, v.y, v.z));
		}
	}
}
