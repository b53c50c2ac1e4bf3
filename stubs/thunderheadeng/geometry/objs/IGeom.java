// Stand-in for the maker's thunderheadeng geometry library: a piece of drawable geometry.
package thunderheadeng.geometry.objs;

public interface IGeom {
}
