// Stand-in for the maker's thunderheadeng GUI library: gives the popup menu for a mouse event.
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public interface ContextMenuModel {
	/** The menu to show, or null for none. */
	JPopupMenu getContextMenu(MouseEvent e);
}
