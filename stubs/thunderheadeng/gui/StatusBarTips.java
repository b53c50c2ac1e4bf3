// Stand-in for the maker's thunderheadeng GUI library: shows a component's tip in the status bar while the mouse is over it.
package thunderheadeng.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class StatusBarTips {
	private final JLabel d_bar;

	public StatusBarTips(JLabel bar) {
		d_bar = bar;
	}

	/** Shows the component's tool tip. */
	public void addTrigger(JComponent c) {
		addTrigger(c, null);
	}

	/** Shows tip, or the component's tool tip when tip is null. */
	public void addTrigger(JComponent c, String tip) {
		MouseAdapter m = new MouseAdapter() {
			private String d_old;

			public void mouseEntered(MouseEvent e) {
				String t = tip != null ? tip : c.getToolTipText();
				d_old = d_bar.getText();
				d_bar.setText(t == null || t.isEmpty() ? " " : t);
			}

			public void mouseExited(MouseEvent e) {
				if (d_old != null) d_bar.setText(d_old);
				d_old = null;
			}
		};
		c.addMouseListener(m);
		// a menu item's popup closes without an exit
		c.addHierarchyListener(e -> {
			if (!c.isShowing()) m.mouseExited(null);
		});
	}
}
