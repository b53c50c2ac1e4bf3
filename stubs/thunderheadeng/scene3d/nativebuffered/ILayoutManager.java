// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): what a RenderPanel paints in place of its own scene (e.g. for a screenshot).
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Graphics2D;

public interface ILayoutManager {
	/** Paints the content into g, over an area of width x height from its origin. */
	void paint(Graphics2D g, int width, int height);
}
