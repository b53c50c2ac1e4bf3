// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): settings shared by the displays of a view.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

public class DisplayProps {
	/** Edges of selected displays take this colour, and their faces are tinted with it. */
	public final Color selectColor;

	public DisplayProps(Color selectColor) {
		this.selectColor = selectColor;
	}
}
