// Stand-in for the maker's thunderheadeng GUI library: a colour of a colour scheme changed (the source is the scheme).
package thunderheadeng.gui.colorscheme;

import java.util.EventObject;

public class ColorChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ColorChangedEvent(Object source) {
		super(source);
	}
}
