/*
 * Collects a well's name and its points in a table with one Double column per given column name,
 * two rows to start. When OK is pressed, validateData first commits any open cell edit, then
 * checks in turn the name, the row count and every cell, and shows only the first problem it
 * finds. getName is overridden to return the trimmed text typed into the name field.
 */
package obvalio.gui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;

/**
 * Asks for a well: its name and a table of its points, one row each. OK needs a name and at
 * least two complete rows.
 */
@SuppressWarnings("serial")
public class AddWellDlg extends guiDialog {
	private JTextField d_name;
	private final guiTable d_table;

	protected AddWellDlg(Window owner, String title, String[] columns) {
		super(owner, title, OK | CANCEL);
		d_name = new JTextField(20);
		Class<?>[] classes = new Class<?>[columns.length];
		java.util.Arrays.fill(classes, Double.class);
		d_table = guiTableUtil.fixedColumnTable(columns, classes, 2);
		d_table.setNullValuesAllowed(false);
		JPanel name = new JPanel(new BorderLayout(6, 0));
		name.add(new JLabel("Name:"), BorderLayout.WEST);
		name.add(d_name, BorderLayout.CENTER);
		getDialogPane().setLayout(new BorderLayout(0, 8));
		getDialogPane().add(name, BorderLayout.NORTH);
		getDialogPane().add(new guiTableEditor(d_table, 8), BorderLayout.CENTER);
	}

	/** The well name entered. */
	@Override
	public String getName() {
		// d_name is null only before the constructor assigns it, for example during the superclass
		// constructor, so the component's own name is used until then.
		return d_name == null ? super.getName() : d_name.getText().trim();
	}

	public TableModel getModel() {
		return d_table.getModel();
	}

	@Override
	protected boolean validateData() {
		// A cell still being edited is committed first, so its typed value is checked too. If the
		// editor rejects the value, validation fails without a message and the dialog stays open.
		if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing()) return false;
		String msg = null;
		TableModel m = getModel();
		if (getName().isEmpty()) msg = "Enter a name for the well.";
		else if (m.getRowCount() < 2) msg = "A well needs at least two points.";
		// Runs only while no earlier check failed, and stops after the first incomplete row. A
		// cell that reads as NaN counts as missing: with row 3 empty the message is "Row 3 is
		// incomplete."
		for (int r = 0; r < m.getRowCount() && msg == null; r++)
			for (int c = 0; c < m.getColumnCount(); c++)
				if (Double.isNaN(guiTableUtil.getDouble(m, r, c))) msg = "Row " + (r + 1) + " is incomplete.";
		if (msg != null) showInvalidEntryMessage(this, msg);
		return msg == null;
	}
}
