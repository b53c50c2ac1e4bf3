/*
 * Edits the view's first n slice planes, one tab each, as a point and a normal plus display
 * switches. Each tab is seeded from its SlicePlane, turning the stored plane into a point inside
 * the grid's bounds. The outer class keeps those bounds, and both the seeding and the check use
 * them. Apply writes every tab only after validateData passes and then repaints the view; OK calls
 * apply directly.
 */
package obvalio.gui.resultsview;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import obvalio.gui.resultsview.data.SlicePlane;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;

/**
 * Slice Planes: for each of the view's first n slice planes, a plane through a point inside the
 * grid's bounds with a normal, whether it shows scalars and vectors, and its scalars by cell or smooth.
 */
@SuppressWarnings("serial")
public class EditSlicePlaneDlg extends guiDialog {
	private final ResultsView d_view;
	/** xmin, xmax, ymin, ymax, zmin, zmax */
	private final double[] d_bounds;
	private final PlanePanel[] d_planes;
	private final JTabbedPane d_tabs = new JTabbedPane();

	public EditSlicePlaneDlg(ResultsView view, int n) {
		super(SwingUtilities.getWindowAncestor(view.asComponent()), "Slice Planes", OK | APPLY | CANCEL);
		d_view = view;
		// Bounds are taken once, when the dialog opens; they seed each tab's point, limit the
		// check and are printed in every tab.
		d_bounds = view.getResultsGrid().getGridData().GetBounds();
		d_planes = new PlanePanel[n];
		for (int i = 0; i < n; i++) {
			// Each tab keeps the SlicePlane it edits, and apply writes back to that same object.
			d_planes[i] = new PlanePanel(view.getSlicePlane(i));
			d_tabs.addTab("Slice " + (i + 1), d_planes[i]);
		}
		getDialogPane().add(d_tabs);
		addDlgListener(new DlgListener() {
			public void okPressed() {
				apply();
			}

			public void applyPressed() {
				// Apply checks the entries itself before writing them; if any tab is invalid,
				// nothing is written.
				if (validateData()) apply();
			}

			public void cancelPressed() {}
			public void closePressed() {}
			public void helpPressed() {}
			public void resetPressed() {}
			public void runPressed() {}
		});
	}

	/** Shows the dialog and returns at once. */
	public void doModeless() {
		setModalityType(ModalityType.MODELESS);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/** Every plane's numbers are given, its point inside the bounds and its normal not zero. */
	@Override
	protected boolean validateData() {
		// Stops at the first tab with a problem and selects that tab so the message matches what
		// is shown, naming it by its 1-based label.
		for (int i = 0; i < d_planes.length; i++) {
			String msg = d_planes[i].check();
			if (msg != null) {
				d_tabs.setSelectedIndex(i);
				showInvalidEntryMessage(this, "Slice " + (i + 1) + ": " + msg);
				return false;
			}
		}
		return true;
	}

	private void apply() {
		// Every panel is written before a single repaint.
		for (PlanePanel p : d_planes) p.apply();
		d_view.repaint();
	}

	private boolean inBounds(Point3d p) {
		double[] b = d_bounds;
		// Each comparison is inclusive, so a point lying on a face of the box counts as inside.
		return p.x >= b[0] && p.x <= b[1] && p.y >= b[2] && p.y <= b[3] && p.z >= b[4] && p.z <= b[5];
	}

	/** One slice plane's settings. */
	private class PlanePanel extends guiPanel {
		private final SlicePlane d_slice;
		private final JCheckBox d_scalar = new JCheckBox("Show Scalars");
		private final JCheckBox d_vectors = new JCheckBox("Show Vectors");
		private final guiRadioButton d_cell = new guiRadioButton("Color by Cell");
		private final guiRadioButton d_smooth = new guiRadioButton("Smooth Colors");
		private final guiDoubleField[] d_point = new guiDoubleField[3];
		private final guiDoubleField[] d_normal = new guiDoubleField[3];

		PlanePanel(SlicePlane slice) {
			d_slice = slice;
			Plane3d plane = slice.getPlane();
			Vector3d n = plane.getNormal();
			// the plane's point nearest the grid's centre, or the centre when that is outside
			Point3d c = new Point3d((d_bounds[0] + d_bounds[1]) / 2, (d_bounds[2] + d_bounds[3]) / 2,
				(d_bounds[4] + d_bounds[5]) / 2);
			// This projects the centre onto the plane: p = c - n (n·(c - p0)) / |n|². For a plane
			// through (0,0,5) with normal (0,0,2) and centre (1,1,1), off = (1,1,-4), n·off = -8
			// and the scale is 8/4 = 2, so p = (0,0,4) + c = (1,1,5).
			Vector3d off = new Vector3d();
			off.sub(c, plane.getPointOnPlane());
			Point3d p = new Point3d(n);
			// Dividing by lengthSquared lets the normal have any length. A zero normal gives NaN
			// here, which fails inBounds, so the centre is used instead.
			p.scale(-n.dot(off) / n.lengthSquared());
			p.add(c);
			if (!inBounds(p)) p = c;
			// The normal is shown as stored, not scaled to unit length.
			double[] pv = {p.x, p.y, p.z}, nv = {n.x, n.y, n.z};
			for (int k = 0; k < 3; k++) {
				d_point[k] = new guiDoubleField(pv[k]);
				d_normal[k] = new guiDoubleField(nv[k]);
			}
			d_scalar.setSelected(slice.isScalarVisible());
			d_vectors.setSelected(slice.isVectorVisible());
			// Grouping makes the two colour modes exclusive; any mode other than CELL is shown as
			// Smooth Colors.
			ButtonGroup g = new ButtonGroup();
			g.add(d_cell);
			g.add(d_smooth);
			(slice.getScalarMode() == SlicePlane.ScalarMode.CELL ? d_cell : d_smooth).setSelected(true);
			GridBagHelper h = new GridBagHelper(this);
			h.addRow(d_scalar);
			h.addRow(d_vectors);
			h.addRow("", "X", "Y", "Z");
			h.addRow("Point:", d_point[0], d_point[1], d_point[2]);
			h.addRow("Normal:", d_normal[0], d_normal[1], d_normal[2]);
			h.addRow(d_cell);
			h.addRow(d_smooth);
			h.addRow(String.format("Bounds: (%g, %g, %g) to (%g, %g, %g)", d_bounds[0], d_bounds[2], d_bounds[4],
				d_bounds[1], d_bounds[3], d_bounds[5]));
			h.finalizeRows();
		}

		/** What is wrong with the entries, or null. */
		String check() {
			// Missing numbers are reported first, so inBounds is never given a null array.
			double[] p = read(d_point), n = read(d_normal);
			if (p == null || n == null) return "Enter a number for each coordinate.";
			if (!inBounds(new Point3d(p))) return "The point must lie inside the grid's bounds.";
			if (n[0] == 0 && n[1] == 0 && n[2] == 0) return "The normal must not be zero.";
			return null;
		}

		void apply() {
			// This expects entries that passed check, since read returns null for a blank field.
			double[] p = read(d_point), n = read(d_normal);
			// d makes n·x + d = 0 hold at the entered point: for normal (0,0,1) and point (2,3,4),
			// d = -4, which is the plane z = 4.
			double d = -(n[0] * p[0] + n[1] * p[1] + n[2] * p[2]);
			d_slice.config(new Plane3d(n[0], n[1], n[2], d), d_scalar.isSelected(), d_vectors.isSelected());
			d_slice.setScalarMode(d_cell.isSelected() ? SlicePlane.ScalarMode.CELL : SlicePlane.ScalarMode.SMOOTH);
		}

		private double[] read(guiDoubleField[] f) {
			double[] v = new double[3];
			for (int k = 0; k < 3; k++) {
				// A field holding no number gives null, and one empty field makes the whole triple
				// null.
				Object o = f[k].getValue();
				if (o == null) return null;
				v[k] = (Double) o;
			}
			return v;
		}
	}
}
