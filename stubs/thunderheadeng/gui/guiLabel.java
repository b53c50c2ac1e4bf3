// Stand-in for the maker's thunderheadeng GUI library: a plain label.
package thunderheadeng.gui;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class guiLabel extends JLabel {
	public guiLabel() {}

	public guiLabel(String text) {
		super(text);
	}
}
