/*
 * Collects a mesh choice and, on a valid OK, builds the mesh that getMesh returns. The constructor
 * takes the x-y box of the model's edges and the model's layer surfaces, reordered bottom first.
 * It fills the fields with defaults: ten equal spans per axis for the gridlines and a five by five
 * set of sites at box-cell centres. validateData parses the fields with the number helpers of
 * CreateGridDialogTetrad and makes either a MeshRect or a MeshVoronoi from the same bounds and
 * surfaces. Any parse or argument error is shown and validateData returns false.
 */
package obvalio.gui;

import java.awt.GridBagLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import obvalio.mesh.ALayeredMesh;
import obvalio.mesh.MeshRect;
import obvalio.mesh.MeshVoronoi;
import obvalio.model.ModelIds;
import obvalio.model.ModelMgr;
import obvalio.value.Value;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.nmt.Edge;
import thunderheadeng.nmt.EdgeIterator;

/**
 * Asks for a rectangular mesh (x and y gridlines) or a Voronoi mesh (x-y sites) inside the model
 * boundary; the mesh has one cell layer per model layer.
 */
@SuppressWarnings("serial")
public class CreateMeshDialogTough extends guiDialog {
	/**
	 * Box of all edge vertices of the model; it is both the gridline limits and the Voronoi
	 * region.
	 */
	private final Rectangle2D d_bounds;
	private final Value[] d_zs;
	private final JRadioButton d_rect = new JRadioButton("Rectangular", true);
	private final JRadioButton d_voronoi = new JRadioButton("Voronoi");
	private final JTextField d_xs = new JTextField(40);
	private final JTextField d_ys = new JTextField(40);
	private final JTextArea d_sites = new JTextArea(8, 40);
	private ALayeredMesh d_mesh;

	public CreateMeshDialogTough(java.awt.Window owner, ModelMgr mgr) {
		super(owner, "Create Mesh", OK | CANCEL);
		d_bounds = bounds(mgr);
		// the mesh's surfaces go from the bottom up, the model's from the top down
		List<Value> zs = new ArrayList<>();
		// With 3 layers the surfaces are FIRST_SURFACE+0 to +3; counting i down from 3 to 0 puts
		// the deepest surface first and gives one more surface than layers.
		for (int i = mgr.getLayers().size(); i >= 0; i--) zs.add((Value) mgr.getObjectForId(ModelIds.FIRST_SURFACE + i));
		d_zs = zs.toArray(new Value[0]);

		d_xs.setName("X gridlines");
		d_ys.setName("Y gridlines");
		d_sites.setName("Sites");
		d_xs.setText(CreateGridDialogTetrad.spaced(d_bounds.getMinX(), d_bounds.getMaxX(), 10, true));
		d_ys.setText(CreateGridDialogTetrad.spaced(d_bounds.getMinY(), d_bounds.getMaxY(), 10, true));
		StringBuilder s = new StringBuilder();
		// Site (i, j) sits at the centre of the i-th of five columns and the j-th of five rows;
		// for x from 0 to 1000, i = 0 gives 100 and i = 4 gives 900. Each site goes on its own
		// line as "x y".
		for (int j = 0; j < 5; j++)
			for (int i = 0; i < 5; i++)
				s.append(d_bounds.getMinX() + (i + 0.5) * d_bounds.getWidth() / 5).append(' ')
						.append(d_bounds.getMinY() + (j + 0.5) * d_bounds.getHeight() / 5).append('\n');
		d_sites.setText(s.toString());
		d_sites.setCaretPosition(0);
		ButtonGroup g = new ButtonGroup();
		g.add(d_rect);
		g.add(d_voronoi);

		java.awt.Container p = getDialogPane();
		p.setLayout(new GridBagLayout());
		// The layer count shown is the surface count minus one.
		GridBagUtil.add(p, new JLabel("Boundary: x " + d_bounds.getMinX() + " to " + d_bounds.getMaxX() + ", y "
				+ d_bounds.getMinY() + " to " + d_bounds.getMaxY() + "; " + (d_zs.length - 1) + " layer(s)"), 0, 0, 2, 1, 2, 0, 6, 0);
		GridBagUtil.add(p, d_rect, 0, 1, 2, 1, 2, 0, 2, 0);
		GridBagUtil.add(p, new JLabel("X gridlines:"), 0, 2, 1, 1, 2, 12, 2, 6);
		GridBagUtil.add(p, d_xs, 1, 2, 1, 1, 2, 0, 2, 0);
		GridBagUtil.add(p, new JLabel("Y gridlines:"), 0, 3, 1, 1, 2, 12, 2, 6);
		GridBagUtil.add(p, d_ys, 1, 3, 1, 1, 2, 0, 2, 0);
		GridBagUtil.add(p, d_voronoi, 0, 4, 2, 1, 8, 0, 2, 0);
		GridBagUtil.add(p, new JLabel("Sites (x y a line):"), 0, 5, 1, 1, 2, 12, 2, 6);
		GridBagUtil.add(p, new JScrollPane(d_sites), 1, 5, 1, 1, 2, 0, 2, 0);
	}

	/** The mesh made on OK. */
	public ALayeredMesh getMesh() {
		return d_mesh;
	}

	/** The x-y extents of the boundary's edges. */
	private static Rectangle2D bounds(ModelMgr mgr) {
		Rectangle2D.Double r = null;
		for (Edge e : EdgeIterator.it(mgr.getModel())) {
			for (Point3d p : e.getVerts()) {
				if (r == null) r = new Rectangle2D.Double(p.x, p.y, 0, 0);
				else r.add(p.x, p.y);
			}
		}
		return r;
	}

	@Override
	protected boolean validateData() {
		String err;
		try {
			if (d_rect.isSelected()) {
				double[] xs = CreateGridDialogTetrad.numbers(d_xs.getText()), ys = CreateGridDialogTetrad.numbers(d_ys.getText());
				err = CreateGridDialogTetrad.checkLines("x", xs, d_bounds.getMinX(), d_bounds.getMaxX());
				if (err == null) err = CreateGridDialogTetrad.checkLines("y", ys, d_bounds.getMinY(), d_bounds.getMaxY());
				if (err == null) d_mesh = new MeshRect(xs, ys, d_zs);
			} else {
				double[] v = CreateGridDialogTetrad.numbers(d_sites.getText());
				// The sites text is read as one flat list of numbers, so blanks, commas and line
				// breaks all separate values. A count below two, or an odd count such as "10 20
				// 30", can't pair into x-y sites.
				err = v.length < 2 || v.length % 2 != 0 ? "Give one or more sites, an x and a y each." : null;
				if (err == null) {
					Point2d[] sites = new Point2d[v.length / 2];
					for (int i = 0; i < sites.length; i++) sites[i] = new Point2d(v[2 * i], v[2 * i + 1]);
					d_mesh = new MeshVoronoi(d_bounds, sites, d_zs);
				}
			}
		} catch (NumberFormatException e) {
			err = "Not a number: " + e.getMessage();
		} catch (IllegalArgumentException e) {
			// NumberFormatException extends IllegalArgumentException and is caught above, so this
			// handler gets only other argument errors, such as a rejection from a mesh
			// constructor, and shows their message as is.
			err = e.getMessage();
		}
		if (err == null) return true;
		showInvalidEntryMessage(this, err);
		return false;
	}
}
