// Stand-in for the maker's thunderheadeng util library: a set of named values with defaults.
package thunderheadeng.util;

public interface IPropertySet {
	Object get(String key);

	/** Stores val, or drops the key when val is its default. */
	void setIfNotDefault(String key, Object val);
}
