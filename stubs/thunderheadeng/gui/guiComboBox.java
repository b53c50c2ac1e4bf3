// Stand-in for the maker's thunderheadeng GUI library: a combo box filled from an array or a list.
package thunderheadeng.gui;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

@SuppressWarnings("serial")
public class guiComboBox<E> extends JComboBox<E> {
	public guiComboBox() {
	}

	public guiComboBox(E[] items) {
		super(items);
	}

	public guiComboBox(List<E> items) {
		super(new Vector<>(items));
	}

	/** Replaces the items; the selection goes to the first. */
	public void setItems(E[] items) {
		setModel(new DefaultComboBoxModel<>(items));
	}
}
