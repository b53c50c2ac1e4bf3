package obvalio.gui;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import obvalio.gui.modelview.ModelView;
import obvalio.model.ModelMgr;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.nmt.Edge;
import thunderheadeng.nmt.EdgeIterator;

/**
 * Asks for the x and y gridlines and the layer thicknesses (top down) of a TETRAD grid inside the
 * model boundary; OK makes the grid of the view's document, below the top at the boundary's centre.
 */
@SuppressWarnings("serial")
public class CreateGridDialogTetrad extends guiDialog {
	private final TetradDoc d_doc;
	private final Rectangle2D.Double d_bounds;
	private final double d_top, d_bottom;
	private final JTextField d_xs = new JTextField(40), d_ys = new JTextField(40), d_dz = new JTextField(40);
	private double[] d_x, d_y, d_thick;

	public CreateGridDialogTetrad(Frame owner, ModelView view) {
		super(owner, "Create Grid", OK | CANCEL);
		d_doc = (TetradDoc) view.getDocument();
		ModelMgr mgr = d_doc.getModelMgr();
		Rectangle2D.Double r = null;
		for (Edge e : EdgeIterator.it(mgr.getModel()))
			for (Point3d p : e.getVerts()) {
				if (r == null) r = new Rectangle2D.Double(p.x, p.y, 0, 0);
				else r.add(p.x, p.y);
			}
		d_bounds = r;
		d_top = mgr.getTop().getValue(r.getCenterX(), r.getCenterY());
		d_bottom = mgr.getBottom().getValue(r.getCenterX(), r.getCenterY());

		d_xs.setName("X gridlines");
		d_ys.setName("Y gridlines");
		d_dz.setName("Layer thicknesses");
		d_xs.setText(spaced(r.getMinX(), r.getMaxX(), 10, true));
		d_ys.setText(spaced(r.getMinY(), r.getMaxY(), 10, true));
		d_dz.setText(spaced(0, d_top - d_bottom, 5, false));
		java.awt.Container p = getDialogPane();
		p.setLayout(new GridBagLayout());
		GridBagUtil.add(p, new JLabel("Boundary: x " + r.getMinX() + " to " + r.getMaxX() + ", y " + r.getMinY() + " to "
			+ r.getMaxY() + ", elevation " + d_bottom + " to " + d_top), 0, 0, 2, 1, 2, 0, 6, 0);
		String[] labels = {"X gridlines:", "Y gridlines:", "Layer thicknesses (top down):"};
		JTextField[] fields = {d_xs, d_ys, d_dz};
		for (int i = 0; i < 3; i++) {
			GridBagUtil.add(p, new JLabel(labels[i]), 0, i + 1, 1, 1, 2, 0, 2, 6);
			GridBagUtil.add(p, fields[i], 1, i + 1, 1, 1, 2, 0, 2, 0);
		}
	}

	/** n + 1 evenly spaced lines from min to max, or n equal widths of max - min. */
	static String spaced(double min, double max, int n, boolean lines) {
		StringBuilder s = new StringBuilder();
		for (int i = lines ? 0 : 1; i <= n; i++)
			s.append(s.length() == 0 ? "" : " ").append(!lines ? (max - min) / n : i == n ? max : min + i * (max - min) / n);
		return s.toString();
	}

	/** The numbers of the text, separated by blanks or commas. */
	static double[] numbers(String text) {
		String t = text.trim();
		if (t.isEmpty()) return new double[0];
		String[] parts = t.split("[\\s,]+");
		double[] v = new double[parts.length];
		for (int i = 0; i < v.length; i++) v[i] = Double.parseDouble(parts[i]);
		return v;
	}

	/** Gridlines: at least two, ascending, within [min, max]; null when so. */
	static String checkLines(String axis, double[] v, double min, double max) {
		if (v.length < 2) return "Give at least two " + axis + " gridlines.";
		for (int i = 0; i < v.length; i++) {
			if (i > 0 && v[i] <= v[i - 1]) return "The " + axis + " gridlines must ascend.";
			if (v[i] < min || v[i] > max) return "The " + axis + " gridline " + v[i] + " is outside the boundary.";
		}
		return null;
	}

	@Override
	protected boolean validateData() {
		String err;
		try {
			d_x = numbers(d_xs.getText());
			d_y = numbers(d_ys.getText());
			d_thick = numbers(d_dz.getText());
			err = checkLines("x", d_x, d_bounds.getMinX(), d_bounds.getMaxX());
			if (err == null) err = checkLines("y", d_y, d_bounds.getMinY(), d_bounds.getMaxY());
			double sum = 0;
			for (double t : d_thick) {
				if (err == null && t <= 0) err = "Each layer thickness must be above zero.";
				sum += t;
			}
			if (err == null && d_thick.length == 0) err = "Give at least one layer thickness.";
			if (err == null && sum > (d_top - d_bottom) * (1 + 1e-9))
				err = "The layers (" + sum + " thick) reach below the model bottom.";
		} catch (NumberFormatException e) {
			err = "Not a number: " + e.getMessage();
		}
		if (err == null) return true;
		showInvalidEntryMessage(this, err);
		return false;
	}

	/** Shows the dialog; OK makes the grid (TETRAD z is depth, so its top is minus the elevation). */
	@Override
	public int doModal() {
		int res = super.doModal();
		if (res == OK) {
			d_doc.createGrid(d_x, d_y, -d_top, d_thick);
			d_doc.updateViews();
		}
		return res;
	}
}
