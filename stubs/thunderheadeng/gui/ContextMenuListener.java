// Stand-in for the maker's thunderheadeng GUI library: shows a ContextMenuModel's menu on the
// platform's popup trigger.
package thunderheadeng.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class ContextMenuListener extends MouseAdapter {
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model) {
		d_model = model;
	}

	public void mousePressed(MouseEvent e) {
		show(e);
	}

	public void mouseReleased(MouseEvent e) {
		show(e);
	}

	private void show(MouseEvent e) {
		if (!e.isPopupTrigger()) return;
		JPopupMenu menu = d_model.getContextMenu(e);
		if (menu != null) menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
