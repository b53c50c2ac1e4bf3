/*
 * On each render call, updates a VTK mapper and copies its polydata's points. It then emits a line
 * segment per polyline step, one polygon per polygon cell and a triangle per strip step. Vertex
 * cells are not drawn, but they are counted so cell colours line up. Colours come from the
 * mapper's per-cell or per-point scalars, else the property colour; the line width comes from the
 * property and is at least 1.
 */
package obvalio.gui.modelview.displays;

import java.awt.Color;

import javax.vecmath.Point3d;

import obvalio.gui.modelview.util.VtkLoader;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.FlatRenderer;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import vtk.vtkCellArray;
import vtk.vtkIdList;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkProperty;
import vtk.vtkUnsignedCharArray;

/**
 * Hands the polydata of a VTK mapper to the renderer: its lines, polygons and strips, coloured by
 * the mapper's scalars when it maps them, else by the property colour.
 */
public class vtkDisplay implements IDisplayable {

	static {
		// Loads the VTK native code once, before the vtkProperty field of any instance is made.
		VtkLoader.load();
	}

	private final vtkProperty d_props = new vtkProperty();
	private vtkPolyDataMapper d_mapper;
	private boolean d_visible = true;

	public void setInput(vtkPolyDataMapper mapper) {
		d_mapper = mapper;
	}

	public vtkProperty getProps() {
		return d_props;
	}

	public void setVisible(boolean visible) {
		d_visible = visible;
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void render(FlatRenderer r) {
		if (d_mapper == null)
			return;
		// Update runs before GetInput so the polydata reflects the mapper's current pipeline.
		d_mapper.Update();
		vtkPolyData data = d_mapper.GetInput();
		if (data == null)
			return;
		int nPts = (int)data.GetNumberOfPoints();
		Point3d[] pts = new Point3d[nPts];
		for (int i = 0; i < nPts; i++) {
			double[] p = data.GetPoint(i);
			pts[i] = new Point3d(p[0], p[1], p[2]);
		}

		// Mapped colours are per point or per cell (cells numbered verts, lines, polys, strips)
		vtkUnsignedCharArray rgba = d_mapper.MapScalars(1.0);
		Color[] ptColors = null, cellColors = null;
		if (rgba != null) {
			int n = (int)rgba.GetNumberOfTuples();
			Color[] cs = new Color[n];
			for (int i = 0; i < n; i++) {
				double[] c = rgba.GetTuple4(i);
				// Only red, green and blue are used; the fourth, alpha, component is dropped.
				cs[i] = new Color((int)c[0], (int)c[1], (int)c[2]);
			}
			// When the count matches both points and cells, the colours are taken per point. When
			// it matches neither, both arrays stay null and the base colour is used.
			if (n == nPts)
				ptColors = cs;
			else if (n == data.GetNumberOfCells())
				cellColors = cs;
		}
		double[] pc = d_props.GetColor();
		Color base = new Color((float)pc[0], (float)pc[1], (float)pc[2]);
		// Rounds the property width, and a width of 0.4 rounds to 0 and is raised to 1.
		int width = Math.max(1, Math.round((float)d_props.GetLineWidth()));

		vtkIdList ids = new vtkIdList();
		// VTK numbers vertex cells first, so the cell index starts past them.
		int cell = (int)data.GetNumberOfVerts();
		vtkCellArray lines = data.GetLines();
		lines.InitTraversal();
		while (lines.GetNextCell(ids) != 0) {
			// Polyline ids 3, 7, 9 give the segments 3-7 and 7-9, all sharing the one cell colour.
			for (int k = 0; k + 1 < ids.GetNumberOfIds(); k++) {
				int a = (int)ids.GetId(k), b = (int)ids.GetId(k + 1);
				r.line(pts[a], pts[b], color(base, cellColors, cell, ptColors, a, b), width, IPrimProps.DEF_STIPPLE, 0);
			}
			cell++;
		}
		vtkCellArray polys = data.GetPolys();
		polys.InitTraversal();
		while (polys.GetNextCell(ids) != 0) {
			int[] v = new int[(int)ids.GetNumberOfIds()];
			Point3d[] loop = new Point3d[v.length];
			for (int k = 0; k < v.length; k++)
				loop[k] = pts[v[k] = (int)ids.GetId(k)];
			r.polygon(new Point3d[][] { loop }, color(base, cellColors, cell++, ptColors, v), 0);
		}
		vtkCellArray strips = data.GetStrips();
		strips.InitTraversal();
		while (strips.GetNextCell(ids) != 0) {
			// Strip ids 0, 1, 2, 3 give the triangles (0,1,2) and (1,2,3).
			for (int k = 0; k + 2 < ids.GetNumberOfIds(); k++) {
				int a = (int)ids.GetId(k), b = (int)ids.GetId(k + 1), c = (int)ids.GetId(k + 2);
				r.polygon(new Point3d[][] { { pts[a], pts[b], pts[c] } }, color(base, cellColors, cell, ptColors, a, b, c), 0);
			}
			cell++;
		}
	}

	/** The cell's colour, else the mean of its points' colours, else base. */
	private static Color color(Color base, Color[] cellColors, int cell, Color[] ptColors, int... pts) {
		if (cellColors != null)
			return cellColors[cell];
		if (ptColors == null)
			return base;
		int r = 0, g = 0, b = 0;
		for (int p : pts) {
			r += ptColors[p].getRed();
			g += ptColors[p].getGreen();
			b += ptColors[p].getBlue();
		}
		// Integer division truncates, so red values of 255 and 0 average to 127.
		return new Color(r / pts.length, g / pts.length, b / pts.length);
	}
}
