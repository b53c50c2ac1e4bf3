// Stand-in for the maker's thunderheadeng util library: receives each batch of posted events.
package thunderheadeng.util;

public interface IEventObserver {
	void update(Events events);
}
