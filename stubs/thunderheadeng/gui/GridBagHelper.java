// Stand-in for the maker's thunderheadeng GUI library: lays out rows of components in a GridBagLayout.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagHelper {
	private static final int INDENT = 12;
	private final Container d_cont;
	private int d_row, d_indent;
	private boolean d_rowWeighted, d_fillLast;

	public GridBagHelper(Container cont) {
		d_cont = cont;
		cont.setLayout(new GridBagLayout());
	}

	/** With fillLast, the last component of each row fills across the rest of it. */
	public GridBagHelper(Container cont, boolean fillLast) {
		this(cont);
		d_fillLast = fillLast;
	}

	/**
	 * Adds a row of items: a Component, or a String shown as a label; a Double after a component
	 * is its horizontal weight (it then fills across), a double[] its horizontal and vertical weights
	 * (it then fills both ways); a closing Integer is the row's vertical weight.
	 */
	public GridBagHelper addRow(Object... items) {
		return row(d_indent, items);
	}

	/** Adds a row, indented. */
	public GridBagHelper addIdentRow(Object... items) {
		return row(d_indent + INDENT, items);
	}

	/** Indents the rows that follow. */
	public GridBagHelper indent() {
		d_indent += INDENT;
		return this;
	}

	public GridBagHelper unindent() {
		d_indent = Math.max(0, d_indent - INDENT);
		return this;
	}

	/** Adds one component filling the row across. */
	public GridBagHelper addFilledRow(Component c) {
		return row(d_indent, new Object[]{ c, 1. });
	}

	private GridBagHelper row(int indent, Object[] items) {
		double wy = 0;
		int n = 0;
		for (Object o : items) if (!(o instanceof Number || o instanceof double[])) n++;
		if (items.length > 0 && items[items.length - 1] instanceof Integer) wy = (Integer) items[items.length - 1];
		int col = 0;
		for (int i = 0; i < items.length; i++) {
			Object o = items[i];
			if (o instanceof Number || o instanceof double[]) continue;
			Component c = o instanceof Component ? (Component) o : new guiLabel(String.valueOf(o));
			Object next = i + 1 < items.length ? items[i + 1] : null;
			double wx = next instanceof Double ? (Double) next : next instanceof double[] ? ((double[]) next)[0] : 0;
			double cwy = next instanceof double[] ? ((double[]) next)[1] : wy;
			wy = Math.max(wy, cwy);
			int fill = next instanceof double[] ? GridBagConstraints.BOTH : wx > 0 || d_fillLast && col == n - 1
					? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
			GridBagConstraints g = new GridBagConstraints(col, d_row, col == n - 1 ? GridBagConstraints.REMAINDER : 1, 1,
					wx, cwy, GridBagConstraints.WEST, fill,
					new Insets(2, col == 0 ? indent : 4, 2, 0), 0, 0);
			d_cont.add(c, g);
			col++;
		}
		d_rowWeighted |= wy > 0;
		d_row++;
		return this;
	}

	/** Closes the layout; unless a row takes the spare height, the rows keep to the top. */
	public void finalizeRows() {
		if (!d_rowWeighted)
			d_cont.add(Box.createGlue(), new GridBagConstraints(0, d_row, GridBagConstraints.REMAINDER, 1, 0, 1,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
}
