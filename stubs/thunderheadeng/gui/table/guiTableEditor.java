// Stand-in for the maker's thunderheadeng GUI library: a table in a scroll pane with buttons that
// add, insert and delete rows.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class guiTableEditor extends JPanel {
	/** Shows the table visibleRows rows high. */
	public guiTableEditor(guiTable table, int visibleRows) {
		super(new BorderLayout(0, 6));
		DefaultTableModel m = (DefaultTableModel) table.getModel();
		table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width,
			visibleRows * table.getRowHeight()));
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		JButton add = new JButton("Add Row"), ins = new JButton("Insert Row"), del = new JButton("Delete Row");
		add.addActionListener(e -> {
			stop(table);
			m.addRow(new Object[m.getColumnCount()]);
		});
		ins.addActionListener(e -> {
			stop(table);
			m.insertRow(Math.max(table.getSelectedRow(), 0), new Object[m.getColumnCount()]);
		});
		del.addActionListener(e -> {
			stop(table);
			int[] rows = table.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--) m.removeRow(rows[i]);
		});
		buttons.add(add);
		buttons.add(ins);
		buttons.add(del);
		add(buttons, BorderLayout.SOUTH);
	}

	private static void stop(guiTable t) {
		if (t.isEditing()) t.getCellEditor().stopCellEditing();
	}
}
