// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): something a Scene holds and a RenderPanel draws.
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable {
	boolean isVisible();

	/** Hands this object's lines and polygons to r. */
	void render(FlatRenderer r);
}
