// Stand-in for the maker's thunderheadeng GUI library: a text field for a whole number (declared, not yet used).
package thunderheadeng.gui;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class guiIntField extends JTextField {
}
