// Stand-in for the maker's thunderheadeng geometry library: collects the objects a search finds.
package thunderheadeng.geometry.search;

public interface IResult<T> {
	void mark(T obj, Containment containment);
}
