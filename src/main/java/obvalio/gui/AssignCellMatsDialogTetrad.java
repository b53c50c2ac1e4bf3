package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import obvalio.legacy.grid.CellXYZ;
import obvalio.legacy.grid.GridShiftZ;
import obvalio.legacy.nmt.AttributeSet;

/**
 * Assign Cell Materials: a table of the grid's cells (I, J, K, 1-based) and their material, Auto
 * or a named one. OK points each changed cell's material at its choice, as the multi-cell editor
 * does.
 */
@SuppressWarnings("serial")
public class AssignCellMatsDialogTetrad extends TetradPropsDialog {
	private static final String AUTO = "Auto";
	private final DefaultTableModel d_model = new DefaultTableModel(new String[] {"I", "J", "K", "Material"}, 0) {
		@Override
		public boolean isCellEditable(int row, int col) {
			return col == 3;
		}
	};
	private final List<String> d_start = new ArrayList<>();

	public AssignCellMatsDialogTetrad(Frame owner, TetradDoc doc) {
		super(owner, doc, "Assign Cell Materials");
		GridShiftZ g = (GridShiftZ) doc.getLegacyGrid();
		List<AttributeSet> mats = getMaterials(doc.getLegacyAttrs());
		JComboBox<String> names = new JComboBox<>();
		names.addItem(AUTO);
		for (AttributeSet m : mats) names.addItem(getMatName(m));
		for (int id = 1; id <= g.getNumCells(); id++) {
			CellXYZ c = g.getCell(id);
			AttributeSet p = getMaterial(c.getAttributes()).getParent();
			String name = mats.contains(p) ? getMatName(p) : AUTO;
			d_start.add(name);
			d_model.addRow(new Object[] {c.getI() + 1, c.getJ() + 1, c.getK() + 1, name});
		}
		JTable table = new JTable(d_model);
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(names));
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(new JScrollPane(table));
	}

	/** Sets the material of each cell whose row (row id-1 for cell id) was changed. */
	@Override
	public void apply() {
		GridShiftZ g = (GridShiftZ) d_doc.getLegacyGrid();
		List<AttributeSet> mats = getMaterials(d_doc.getLegacyAttrs());
		for (int row = 0; row < d_model.getRowCount(); row++) {
			Object name = d_model.getValueAt(row, 3);
			if (name.equals(d_start.get(row))) continue;
			AttributeSet a = g.getCell(row + 1).getAttributes(), to = getMaterial(a.getParent());
			for (AttributeSet m : mats) if (getMatName(m).equals(name)) to = m;
			getMaterial(a).setParent(to);
		}
	}
}
