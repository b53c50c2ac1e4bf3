// Stand-in for the maker's thunderheadeng GUI library: a plain radio button.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class guiRadioButton extends JRadioButton {
	public guiRadioButton(String text) {
		super(text);
	}

	public guiRadioButton(String text, boolean selected) {
		super(text, selected);
	}
}
