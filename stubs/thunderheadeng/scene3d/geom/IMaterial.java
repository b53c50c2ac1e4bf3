// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): a surface material (texture); the flat stand-in paints faces in their colour only.
package thunderheadeng.scene3d.geom;

public interface IMaterial {
}
