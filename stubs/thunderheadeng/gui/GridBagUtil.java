// Stand-in for the maker's thunderheadeng GUI library: GridBagLayout shorthand.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBagUtil {
	/** Adds comp at (x, y) spanning w x h cells with the insets top, left, bottom, right. */
	public static void add(Container cont, Component comp, int x, int y, int w, int h,
			int top, int left, int bottom, int right) {
		add(cont, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0, 0);
	}

	public static void add(Container cont, Component comp, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double wx, double wy) {
		add(cont, comp, x, y, w, h, top, left, bottom, right, fill, wx, wy, GridBagConstraints.WEST);
	}

	public static void add(Container cont, Component comp, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double wx, double wy, int anchor) {
		GridBagConstraints c = new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill,
				new Insets(top, left, bottom, right), 0, 0);
		cont.add(comp, c);
	}

	/** Adds glue below the rows that takes the spare height. */
	public static void addGlue(Container cont) {
		cont.add(javax.swing.Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
				GridBagConstraints.REMAINDER, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}
}
