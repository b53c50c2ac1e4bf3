// Stand-in for the maker's thunderheadeng GUI library: a text field for a whole number; the program only declares fields of it.
package thunderheadeng.gui;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public class guiIntField extends JTextField {
}
