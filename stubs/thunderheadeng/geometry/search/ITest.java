// Stand-in for the maker's thunderheadeng geometry library: a spatial search test.
package thunderheadeng.geometry.search;

public interface ITest<T> {
	/** How the searched region holds the object. */
	Containment test(T obj);
}
