// Stand-in for the maker's thunderheadeng GUI library: a plain text field.
package thunderheadeng.gui;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class guiTextField extends JTextField {
	public guiTextField() {}

	/** Ten columns wide, so an empty field still has a usable width. */
	public guiTextField(String text) {
		super(text, 10);
	}
}
