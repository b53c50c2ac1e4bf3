// Stand-in for the maker's thunderheadeng GUI library: a table that can refuse to leave a cell empty.
package thunderheadeng.gui.table;

import java.awt.Toolkit;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableModel;

import thunderheadeng.gui.guiDialog;

@SuppressWarnings("serial")
public class guiTable extends JTable {
	private boolean d_nullsAllowed = true;

	public guiTable(TableModel model) {
		super(model);
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	public void setNullValuesAllowed(boolean allowed) {
		d_nullsAllowed = allowed;
	}

	/** An empty entry, when nulls are refused, keeps the cell editing. */
	@Override
	public void editingStopped(ChangeEvent e) {
		Object v = getCellEditor() == null ? null : getCellEditor().getCellEditorValue();
		if (!d_nullsAllowed && (v == null || "".equals(v))) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		super.editingStopped(e);
	}

	/** False, after a message, when nulls are refused and a cell is empty. */
	public boolean validateData(boolean showMessages, boolean focusOnError) {
		if (d_nullsAllowed) return true;
		if (isEditing()) getCellEditor().stopCellEditing();
		for (int r = 0; r < getRowCount(); r++)
			for (int c = 0; c < getColumnCount(); c++) {
				Object v = getValueAt(r, c);
				if (v != null && !"".equals(v)) continue;
				if (showMessages) guiDialog.showInvalidEntryMessage(this, "Enter a value in row " + (r + 1));
				if (focusOnError) changeSelection(r, c, false, false);
				return false;
			}
		return true;
	}
}
