/*
 * Shows a TETRAD grid's cells one layer (plan) or one row (section) at a time, lets the user
 * select them and opens a multi-cell edit dialog on the selection. Each update rebuilds both
 * views' cell rectangles on a background thread and hands them to the Swing thread, which drops
 * them if the document's grid was replaced in the meantime. Until they arrive, painting shows a
 * message and selecting picks nothing. Painting and selecting both walk slice(), which follows the
 * view and index combos, and both look up rectangles by cell id minus one.
 */
package obvalio.gui.grideditor;

import static obvalio.core.TetradConstants.getACTIVE;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import obvalio.gui.ObvaLioColors;
import obvalio.gui.TetradDoc;
import obvalio.legacy.grid.CellXYZ;
import obvalio.legacy.grid.GridShiftZ;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.View;

/**
 * The TETRAD grid editor: the grid's cells in plan (one layer, y up) or in section (one row, depth
 * down), inactive cells grey, selected cells highlighted; Edit Cells opens the multi-cell dialog
 * on the selection. It follows the document as one of its views.
 */
@SuppressWarnings("serial")
public class EditXYZTetrad extends EditXYZ implements View {
	private static final Color ACTIVE = new Color(190, 215, 245), INACTIVE = Color.LIGHT_GRAY,
		SELECTED = new Color(255, 190, 60);

	private final TetradDoc d_doc;
	private GridShiftZ d_grid;
	private final JComboBox<String> d_view = new JComboBox<>(new String[] {"Plan", "Section"});
	private final JLabel d_indexLabel = new JLabel(" Layer: ");
	private final JComboBox<Integer> d_index = new JComboBox<>();
	/**
	 * Insertion order is kept and a cell picked twice is held once; the dialog gets the cells in
	 * the order they were picked.
	 */
	private final Set<CellXYZ> d_selection = new LinkedHashSet<>();
	private final Action d_editCells = new AbstractAction("Edit Cells...") {
		public void actionPerformed(ActionEvent e) {
			// Hands the dialog a copy, so later changes to the selection don't touch the list it
			// holds.
			editCells(d_doc, new ArrayList<>(d_selection));
		}
	};
	/** Each cell's rectangle in plan and in section, by id - 1; null while they are built. */
	private Rectangle2D[] d_plan, d_section;
	/**
	 * These start empty so getViewBounds has a rectangle before the first build finishes; the view
	 * transform clamps their zero size to a tiny positive number.
	 */
	private Rectangle2D d_planBounds = new Rectangle2D.Double(), d_sectionBounds = new Rectangle2D.Double();
	/** The thread building the cell rectangles. */
	Thread d_builder;

	public EditXYZTetrad(TetradDoc doc, ObvaLioColors colors) {
		super("Grid Editor");
		d_doc = doc;
		d_toolBar.add(d_view);
		d_toolBar.add(d_indexLabel);
		d_toolBar.add(d_index);
		d_toolBar.addSeparator();
		d_toolBar.add(d_editCells);
		d_editCells.setEnabled(false);
		// Switching view relabels the index combo, refills it with the other axis's count and
		// clears the view history.
		d_view.addActionListener(e -> {
			d_indexLabel.setText(isPlan() ? " Layer: " : " Row: ");
			fillIndex();
			d_history.clearHistory();
			d_canvas.repaint();
		});
		d_index.addActionListener(e -> d_canvas.repaint());
		doc.addView(this);
		// Dispose raises windowClosed, so the editor also leaves the document's views when close()
		// or a missing grid disposes it.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				d_doc.removeView(EditXYZTetrad.this);
			}
		});
		// The first update sets d_grid, fills the index combo and starts the rectangle build.
		update(doc);
		pack();
		Application app = Application.getApp();
		setLocationRelativeTo(app == null ? null : app.getMainFrame());
		setVisible(true);
	}

	/** Opens the multi-cell dialog on the cells; on OK marks the model modified and updates its views. */
	public static boolean editCells(TetradDoc doc, Collection<CellXYZ> cells) {
		// An empty selection opens no dialog and returns false.
		if (cells.isEmpty()) return false;
		Application app = Application.getApp();
		JFrame frame = app == null ? null : app.getActiveFrame();
		// Cancel returns false and leaves the document unmarked.
		if (!new EditMultiCellDialogTetrad(frame, new Vector<Object>(cells), doc).doModal()) return false;
		doc.setModified();
		doc.updateViews();
		return true;
	}

	private boolean isPlan() {
		return d_view.getSelectedIndex() == 0;
	}

	private void fillIndex() {
		// An axis has one more gridline than it has cells: plan lists layers (axis 2), section
		// lists rows (axis 1). The old choice is clamped into the new range, e.g. row 8 chosen
		// with only 5 rows now gives index 4 (row 5); no earlier choice (-1) gives the first.
		int n = d_grid.getNumGridlines(isPlan() ? 2 : 1) - 1, was = d_index.getSelectedIndex();
		d_index.removeAllItems();
		for (int i = 1; i <= n; i++) d_index.addItem(i);
		d_index.setSelectedIndex(Math.max(0, Math.min(was, n - 1)));
	}

	/** Takes up the document's grid again (a new grid clears the selection) and rebuilds the cells. */
	@Override
	public void update(Document doc) {
		// Reads the grid from d_doc, not from the argument.
		GridShiftZ g = (GridShiftZ) d_doc.getLegacyGrid();
		if (g == null) {
			dispose();
			return;
		}
		// Only a different grid object resets the selection and the index; the same grid keeps
		// them, but its rectangles are rebuilt either way.
		if (g != d_grid) {
			d_grid = g;
			d_selection.clear();
			d_editCells.setEnabled(false);
			fillIndex();
		}
		buildShapes();
	}

	@Override
	public boolean close() {
		dispose();
		return true;
	}

	/** Builds the cells' rectangles on a thread, its progress shown for a large grid. */
	private void buildShapes() {
		// The captured grid is what the thread builds from and what the Swing-thread check
		// compares against d_grid.
		GridShiftZ g = d_grid;
		int n = g.getNumCells();
		ProgressDlg prog = new ProgressDlg(this);
		prog.setDescription("Building the grid's cells");
		prog.setMax(n);
		// Nulling both arrays makes paintModel show the building message and select pick nothing
		// until the new arrays are published.
		d_plan = d_section = null;
		d_builder = new Thread(() -> {
			prog.setProgress(0);
			Rectangle2D[] plan = new Rectangle2D[n], sect = new Rectangle2D[n];
			Rectangle2D sb = null;
			for (int id = 1; id <= n; id++) {
				CellXYZ c = g.getCell(id);
				double x = g.getGridline(0, c.getI()), y = g.getGridline(1, c.getJ() + 1);
				plan[id - 1] = new Rectangle2D.Double(x, -y, c.getDX(), c.getDY());
				// Section v is the depth X3, so depth grows downward: X3 105 with DZ 10 spans 100
				// to 110.
				sect[id - 1] = new Rectangle2D.Double(x, c.getX3() - c.getDZ() / 2, c.getDX(), c.getDZ());
				// The section bounds is the union of every cell's rectangle, started from a copy
				// of the first.
				sb = sb == null ? (Rectangle2D) sect[0].clone() : sb.createUnion(sect[id - 1]);
				// Progress is reported every 1000 cells, then once at the end.
				if (id % 1000 == 0) prog.setProgress(id);
			}
			prog.setProgress(n);
			// Plan bounds come from the grid's extents, with y negated like the cells.
			Rectangle2D pb = new Rectangle2D.Double(g.getMinX(), -g.getMaxY(), g.getMaxX() - g.getMinX(),
				g.getMaxY() - g.getMinY()), fsb = sb;
			SwingUtilities.invokeLater(() -> {
				prog.dispose();
				// A build that ends after the grid was replaced is thrown away; the build for the
				// new grid publishes its own.
				if (g != d_grid) return;
				d_plan = plan;
				d_section = sect;
				d_planBounds = pb;
				d_sectionBounds = fsb;
				d_canvas.repaint();
			});
		}, "Grid editor cells");
		d_builder.start();
	}

	/** The cells of the layer (plan) or row (section) shown. */
	private List<CellXYZ> slice() {
		List<CellXYZ> cells = new ArrayList<>();
		int nx = d_grid.getNumGridlines(0) - 1, ny = d_grid.getNumGridlines(1) - 1, nz = d_grid.getNumGridlines(2) - 1;
		// With nothing chosen (-1) the first layer or row is shown.
		int at = Math.max(d_index.getSelectedIndex(), 0);
		// Plan takes layer at, looping b over y; section takes row at, looping b over z; i runs
		// over x. These getCell indices are 0-based.
		for (int b = 0; b < (isPlan() ? ny : nz); b++)
			for (int i = 0; i < nx; i++) cells.add(isPlan() ? d_grid.getCell(i, b, at) : d_grid.getCell(i, at, b));
		return cells;
	}

	@Override
	protected Rectangle2D getViewBounds() {
		return isPlan() ? d_planBounds : d_sectionBounds;
	}

	@Override
	protected void paintModel(Graphics2D g, AffineTransform t) {
		Rectangle2D[] shapes = isPlan() ? d_plan : d_section;
		if (shapes == null) {
			g.drawString("Building the grid's cells...", 20, 20);
			return;
		}
		for (CellXYZ c : slice()) {
			java.awt.Shape s = t.createTransformedShape(shapes[c.getId() - 1]);
			// Selected wins over inactive, inactive over active; an ACTIVE flag of 0 marks a cell
			// inactive.
			g.setColor(d_selection.contains(c) ? SELECTED : getACTIVE(c.getAttributes()) == 0 ? INACTIVE : ACTIVE);
			g.fill(s);
			g.setColor(Color.DARK_GRAY);
			g.draw(s);
		}
	}

	@Override
	protected void select(Rectangle2D area, boolean add) {
		Rectangle2D[] shapes = isPlan() ? d_plan : d_section;
		// Without add, the old selection goes even when nothing is hit.
		if (!add) d_selection.clear();
		// A cell is picked when its rectangle meets the area; EditXYZ grows a plain click into a
		// small box, so a click picks the cell under it.
		for (CellXYZ c : shapes == null ? new ArrayList<CellXYZ>() : slice())
			if (shapes[c.getId() - 1].intersects(area)) d_selection.add(c);
		d_editCells.setEnabled(!d_selection.isEmpty());
		setTitle("Grid Editor - " + d_selection.size() + " cell(s) selected");
		d_canvas.repaint();
	}
}
