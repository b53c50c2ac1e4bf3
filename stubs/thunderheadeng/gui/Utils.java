// Stand-in for the maker's thunderheadeng GUI library: small Swing helpers.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

public class Utils {
	private Utils() {
	}

	/** The toolbar's buttons don't take the keyboard focus from the view. */
	public static void noToolBarFocus(JToolBar bar) {
		bar.setFocusable(false);
		for (Component c : bar.getComponents()) c.setFocusable(false);
	}
}
