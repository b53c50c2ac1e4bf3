// Stand-in for the maker's thunderheadeng geometry library: how a searched region holds an object.
package thunderheadeng.geometry.search;

public enum Containment {
	OUTSIDE, PARTIAL, INSIDE
}
