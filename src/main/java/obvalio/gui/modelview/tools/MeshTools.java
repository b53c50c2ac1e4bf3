package obvalio.gui.modelview.tools;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import thunderheadeng.gui.SelectableAction;

import obvalio.gui.modelview.ModelView;
import obvalio.mesh.IMesh;

/**
 * The cell-selection tools of a view's mesh: select a row of cells along x or y, a layer or a
 * column. One tool is active at a time; picking cells in the view is not done (the renderer
 * stand-in has no picking).
 */
public class MeshTools {
	private final Tool d_x, d_y, d_layer, d_col;

	/** A tool: choosing it deselects the others. */
	private class Tool extends SelectableAction {
		private static final long serialVersionUID = 1L;

		Tool(String name, String desc) {
			super(name, 0, name, desc, null);
		}

		public void actionPerformed(ActionEvent e) {
			for (Tool t : new Tool[] { d_x, d_y, d_layer, d_col })
				if (t != this)
					t.setSelected(false);
		}
	}

	public MeshTools(ModelView mv, Supplier<IMesh> mesh) {
		d_x = new Tool("Select Cells in X", "Select a row of cells along x");
		d_y = new Tool("Select Cells in Y", "Select a row of cells along y");
		d_layer = new Tool("Select Layer", "Select a layer of cells");
		d_col = new Tool("Select Column", "Select a column of cells");
	}

	public SelectableAction getSelectCellX() {
		return d_x;
	}

	public SelectableAction getSelectCellY() {
		return d_y;
	}

	public SelectableAction getSelectCellLayer() {
		return d_layer;
	}

	public SelectableAction getSelectCellCol() {
		return d_col;
	}

	/** Ends any selection. */
	public void close() {
		for (Tool t : new Tool[] { d_x, d_y, d_layer, d_col })
			t.setSelected(false);
	}
}
