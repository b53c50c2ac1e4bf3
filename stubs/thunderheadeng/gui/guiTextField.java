// Stand-in for the maker's thunderheadeng GUI library: a plain text field (minimal; the GUI helper's fuller one replaces it).
package thunderheadeng.gui;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class guiTextField extends JTextField {
	public guiTextField(String text) {
		super(text);
	}
}
