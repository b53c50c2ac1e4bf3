// Stand-in for the maker's thunderheadeng GUI library: told when a colour of a colour scheme changes.
package thunderheadeng.gui.colorscheme;

import java.util.EventListener;

public interface ColorChangedListener extends EventListener {
	void colorChanged(ColorChangedEvent event);
}
