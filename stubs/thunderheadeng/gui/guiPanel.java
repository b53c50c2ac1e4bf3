// Stand-in for the maker's thunderheadeng GUI library: a plain panel (minimal; the GUI helper's fuller one replaces it).
package thunderheadeng.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class guiPanel extends JPanel {
	public guiPanel() {
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}
}
