// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): what a GeomDisplay draws: read again on GeomDisplay.update().
package thunderheadeng.scene3d.geom;

public interface IDisplayableGeomSrc {
	boolean isVisible();

	DisplayGeom getDisplayGeom();
}
