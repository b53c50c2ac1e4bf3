package obvalio.gui.resultsview.data;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;

import obvalio.gui.ObvaLio;
import obvalio.gui.modelview.util.VtkLoader;
import obvalio.mesh.ALayeredMesh;
import obvalio.mesh.ICell;
import obvalio.mesh.IMesh;
import obvalio.mesh.MeshVoronoi;
import obvalio.results.Data3D;
import vtk.vtkDoubleArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkUnstructuredGrid;

/**
 * The active cells of a mesh as a VTK grid (hexahedra, or polyhedra for a Voronoi mesh) holding
 * one variable's values at one timestep: per cell, and per point as the mean of its cells'.
 */
public class ResultsGrid {
	static {
		VtkLoader.load();
	}

	private static final int VTK_HEXAHEDRON = 12, VTK_POLYHEDRON = 42;

	private final IMesh d_mesh;
	private final Data3D d_data;
	private vtkUnstructuredGrid d_grid;
	/** The mesh cell id of each grid cell, and each grid cell's point ids. */
	private int[] d_cellIds;
	private int[][] d_cellPts;
	private double[] d_bounds = { 0, 0 };

	public ResultsGrid(IMesh mesh, Data3D data) {
		d_mesh = mesh;
		d_data = data;
		if (mesh != null)
			build();
	}

	private void build() {
		d_grid = new vtkUnstructuredGrid();
		vtkPoints pts = new vtkPoints();
		Map<Integer, Integer> local = new HashMap<>();
		int n = 0;
		for (ICell c : d_mesh.getCells())
			if (ObvaLio.document().getAttributes(c).getBool("Active"))
				n++;
		d_cellIds = new int[n];
		d_cellPts = new int[n][];
		int k = 0;
		for (int id = 0; id < d_mesh.getCellCount(); id++) {
			ICell c = d_mesh.getCell(id);
			if (!ObvaLio.document().getAttributes(c).getBool("Active"))
				continue;
			int[] v = c.getVerts();
			int[] p = new int[v.length];
			for (int i = 0; i < v.length; i++)
				p[i] = local.computeIfAbsent(v[i], g -> {
					Point3d q = d_mesh.getVert(g);
					return (int) pts.InsertNextPoint(q.x, q.y, q.z);
				});
			vtkIdList ids = new vtkIdList();
			if (d_mesh instanceof MeshVoronoi) {
				// a face stream: the face count, then each face's size and point ids
				java.util.List<int[]> faces = ((ALayeredMesh.LayeredCell) c).getFaces().getAll();
				ids.InsertNextId(faces.size());
				for (int[] f : faces) {
					ids.InsertNextId(f.length);
					for (int g : f)
						ids.InsertNextId(local.get(g));
				}
				d_grid.InsertNextCell(VTK_POLYHEDRON, ids);
			} else {
				for (int q : p)
					ids.InsertNextId(q);
				d_grid.InsertNextCell(VTK_HEXAHEDRON, ids);
			}
			d_cellIds[k] = id;
			d_cellPts[k++] = p;
		}
		d_grid.SetPoints(pts);
	}

	/** Puts variable var's values at timestep into the grid. */
	public void setData(int timeStep, int var) {
		if (d_grid == null)
			return;
		int nPts = (int) d_grid.GetNumberOfPoints();
		vtkDoubleArray cells = new vtkDoubleArray(), points = new vtkDoubleArray();
		cells.SetName("Value");
		points.SetName("Value");
		cells.SetNumberOfTuples(d_cellIds.length);
		double[] sum = new double[nPts];
		int[] cnt = new int[nPts];
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int k = 0; k < d_cellIds.length; k++) {
			double v = d_data.getCellValue(d_cellIds[k], timeStep, var);
			cells.SetValue(k, v);
			if (Double.isNaN(v))
				continue;
			min = Math.min(min, v);
			max = Math.max(max, v);
			for (int p : d_cellPts[k]) {
				sum[p] += v;
				cnt[p]++;
			}
		}
		points.SetNumberOfTuples(nPts);
		for (int p = 0; p < nPts; p++)
			points.SetValue(p, cnt[p] == 0 ? Double.NaN : sum[p] / cnt[p]);
		d_grid.GetCellData().SetScalars(cells);
		d_grid.GetPointData().SetScalars(points);
		d_grid.Modified();
		d_bounds = min <= max ? new double[] { min, max } : new double[] { 0, 0 };
	}

	/** The grid, null without a mesh. */
	public vtkUnstructuredGrid getGridData() {
		return d_grid;
	}

	/** The smallest and largest cell value set. */
	public double[] getDataBounds() {
		return d_bounds.clone();
	}

	public IMesh getMesh() {
		return d_mesh;
	}

	public Data3D getData3d() {
		return d_data;
	}

	/** The mesh cell id of each grid cell. */
	int[] getCellIds() {
		return d_cellIds;
	}
}
