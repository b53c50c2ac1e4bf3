// Stand-in for the maker's thunderheadeng GUI library: a combo box filled from a list.
package thunderheadeng.gui;

import java.util.List;

import javax.swing.JComboBox;

@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class guiComboBox extends JComboBox {
	public guiComboBox(List items) {
		super(items.toArray());
	}
}
