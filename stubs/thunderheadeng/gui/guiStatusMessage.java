// Stand-in for the maker's thunderheadeng GUI library: the status line a view writes its messages to.
package thunderheadeng.gui;

import javax.swing.JLabel;

public class guiStatusMessage extends JLabel {
	private static final long serialVersionUID = 1L;
}
