// Stand-in for the maker's thunderheadeng GUI library: a plain text field.
package thunderheadeng.gui;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class guiTextField extends JTextField {
	public guiTextField() {}

	public guiTextField(String text) {
		super(text);
	}
}
