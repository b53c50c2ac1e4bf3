// Stand-in for the maker's thunderheadeng GUI library: a plain check box.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

@SuppressWarnings("serial")
public class guiCheckBox extends JCheckBox {
	public guiCheckBox(String text) {
		super(text);
	}
}
