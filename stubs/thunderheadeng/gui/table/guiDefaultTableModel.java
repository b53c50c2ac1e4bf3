// Stand-in for the maker's thunderheadeng GUI library: a table model with a class for each column.
package thunderheadeng.gui.table;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class guiDefaultTableModel extends DefaultTableModel {
	private final Class<?>[] d_classes;

	public guiDefaultTableModel(String[] names, Class<?>[] classes, int rows) {
		super(names, rows);
		d_classes = classes;
	}

	@Override
	public Class<?> getColumnClass(int c) {
		return d_classes[c];
	}
}
