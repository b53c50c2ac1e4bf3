// Stand-in for the maker's thunderheadeng util library: the events of one batch about objects of a class.
package thunderheadeng.util;

import java.util.Collection;

public interface IEventRecord {
	boolean hasAddedObjs();

	boolean hasRemovedObjs();

	/** Whether an object changed under key (e.g. a selection or visibility key). */
	boolean hasChangedObjs(Object key);

	Collection<?> getChangedObjs(Object key);

	/** Whether anything at all was added, removed or changed. */
	boolean isModified();

	default boolean containsChange(Object key) {
		return hasChangedObjs(key);
	}
}
