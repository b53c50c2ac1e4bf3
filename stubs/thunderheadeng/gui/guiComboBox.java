// Stand-in for the maker's thunderheadeng GUI library: a plain combo box (minimal; the GUI helper's fuller one replaces it).
package thunderheadeng.gui;

import java.util.Vector;

import javax.swing.JComboBox;

@SuppressWarnings("serial")
public class guiComboBox<E> extends JComboBox<E> {
	public guiComboBox(E[] items) {
		super(items);
	}

	public guiComboBox(Vector<E> items) {
		super(items);
	}
}
