// Stand-in for the maker's thunderheadeng GUI library: making tables and reading numbers from them.
package thunderheadeng.gui.table;

import javax.swing.table.TableModel;

public class guiTableUtil {
	private guiTableUtil() {
	}

	/** A table with the named columns of the given classes and rows empty rows. */
	public static guiTable fixedColumnTable(String[] names, Class<?>[] classes, int rows) {
		return new guiTable(new guiDefaultTableModel(names, classes, rows));
	}

	/** The number in the cell; NaN for an empty cell or one that is not a number. */
	public static double getDouble(TableModel m, int row, int col) {
		Object v = m.getValueAt(row, col);
		if (v instanceof Number) return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
