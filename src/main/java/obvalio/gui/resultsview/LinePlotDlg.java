package obvalio.gui.resultsview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.vecmath.Point3d;

import obvalio.mesh.ElemEncoder;
import obvalio.mesh.IMesh;
import obvalio.results.Data3D;
import obvalio.results.LineData;
import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;

/**
 * Line Plot: the two ends of a straight line inside the grid's bounds, and the cells it passes through.
 */
@SuppressWarnings("serial")
public class LinePlotDlg extends guiDialog {
	/** Points tested along the line. */
	private static final int SAMPLES = 2000;

	private final AABox d_box;
	private final guiDoubleField[] d_start = new guiDoubleField[3];
	private final guiDoubleField[] d_end = new guiDoubleField[3];

	/** The line starts along x through the middle of box. */
	public LinePlotDlg(JFrame owner, AABox box) {
		super(owner, "Line Plot", OK | CANCEL);
		d_box = box;
		Point3d c = box.getCenter();
		double[] s = {box.getMin().x, c.y, c.z}, e = {box.getMax().x, c.y, c.z};
		GridBagHelper h = new GridBagHelper(getDialogPane());
		h.addRow("", "X", "Y", "Z");
		for (int i = 0; i < 3; i++) {
			d_start[i] = new guiDoubleField(s[i]);
			d_end[i] = new guiDoubleField(e[i]);
		}
		h.addRow("Start:", d_start[0], d_start[1], d_start[2]);
		h.addRow("End:", d_end[0], d_end[1], d_end[2]);
		Point3d lo = box.getMin(), hi = box.getMax();
		h.addRow(String.format("Bounds: (%g, %g, %g) to (%g, %g, %g)", lo.x, lo.y, lo.z, hi.x, hi.y, hi.z));
		h.finalizeRows();
	}

	/** Both ends are numbers inside the bounds and differ. */
	@Override
	protected boolean validateData() {
		Point3d a = point(d_start), b = point(d_end);
		String msg = null;
		if (a == null || b == null)
			msg = "Enter a number for each coordinate.";
		else if (!inside(a) || !inside(b))
			msg = "The line must lie inside the grid's bounds.";
		else if (a.distance(b) == 0)
			msg = "The start and end of the line must differ.";
		if (msg != null) showInvalidEntryMessage(this, msg);
		return msg == null;
	}

	/** The cells the line passes through, from start to end, named by the mesh's encoder. */
	public LineData getLinePlotData(IMesh mesh, Data3D results) {
		Point3d a = point(d_start), b = point(d_end);
		int n = mesh.getCellCount();
		double[][] bounds = new double[n][];
		for (int id = 0; id < n; id++) bounds[id] = cellBounds(mesh, id);
		List<Integer> cells = new ArrayList<>();
		Map<Integer, String> names = new LinkedHashMap<>();
		ElemEncoder enc = mesh.getEncoder();
		Point3d p = new Point3d();
		for (int s = 0; s <= SAMPLES; s++) {
			p.interpolate(a, b, s / (double) SAMPLES);
			int id = cellAt(mesh, bounds, p);
			if (id < 0 || (!cells.isEmpty() && cells.get(cells.size() - 1) == id)) continue;
			cells.add(id);
			names.put(id, enc.encode(id).trim());
		}
		return new LineData(results, cells.stream().mapToInt(Integer::intValue).toArray(), names);
	}

	/** min x, max x, min y, max y, min z, max z of the cell's corners. */
	private static double[] cellBounds(IMesh mesh, int id) {
		double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE,
			-Double.MAX_VALUE};
		for (int v : mesh.getCell(id).getVerts()) {
			Point3d q = mesh.getVert(v);
			double[] c = {q.x, q.y, q.z};
			for (int k = 0; k < 3; k++) {
				b[2 * k] = Math.min(b[2 * k], c[k]);
				b[2 * k + 1] = Math.max(b[2 * k + 1], c[k]);
			}
		}
		return b;
	}

	/** Of the cells whose bounds hold p, the one with the nearest node; -1 for none. */
	private static int cellAt(IMesh mesh, double[][] bounds, Point3d p) {
		int best = -1;
		double bestD = Double.MAX_VALUE;
		for (int id = 0; id < bounds.length; id++) {
			double[] b = bounds[id];
			if (p.x < b[0] || p.x > b[1] || p.y < b[2] || p.y > b[3] || p.z < b[4] || p.z > b[5]) continue;
			double d = mesh.getCell(id).getNode().distanceSquared(p);
			if (d < bestD) {
				bestD = d;
				best = id;
			}
		}
		return best;
	}

	private boolean inside(Point3d p) {
		Point3d lo = d_box.getMin(), hi = d_box.getMax();
		return p.x >= lo.x && p.x <= hi.x && p.y >= lo.y && p.y <= hi.y && p.z >= lo.z && p.z <= hi.z;
	}

	private static Point3d point(guiDoubleField[] f) {
		Object x = f[0].getValue(), y = f[1].getValue(), z = f[2].getValue();
		if (x == null || y == null || z == null) return null;
		return new Point3d((Double) x, (Double) y, (Double) z);
	}
}
