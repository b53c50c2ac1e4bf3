// Stand-in for the maker's thunderheadeng GUI library: an action with an on/off state that check boxes and check menu items bound to it show and toggle.
package thunderheadeng.gui;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class SelectableAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public SelectableAction(String name, int mnemonic, String shortDesc, String longDesc, Icon icon) {
		super(name, icon);
		putValue(MNEMONIC_KEY, mnemonic);
		putValue(SHORT_DESCRIPTION, shortDesc);
		putValue(LONG_DESCRIPTION, longDesc);
		putValue(SELECTED_KEY, false);
	}

	/** A bound button has already toggled this when actionPerformed runs. */
	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}
}
