// Stand-in for the maker's thunderheadeng util library: a batch of events (objects added, removed or
// changed under a key), kept per object class. The application's instance is also the hub: observers
// register with it, and what is posted to it goes to them at once, or on the last resume when paused.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Events {
	private Map<Class<?>, Record> d_records = new LinkedHashMap<>();
	private final List<IEventObserver> d_observers = new ArrayList<>();
	private int d_paused;

	/** The events about objects of cls or its subclasses. */
	public IEventRecord getEvents(Class<?> cls) {
		Record all = new Record();
		for (Map.Entry<Class<?>, Record> e : d_records.entrySet()) {
			if (cls.isAssignableFrom(e.getKey())) all.addAll(e.getValue());
		}
		return all;
	}

	public boolean isAffected(Class<?> cls) {
		return getEvents(cls).isModified();
	}

	// ---- The hub ----

	public void addObserver(IEventObserver o) {
		if (!d_observers.contains(o)) d_observers.add(o);
	}

	public void removeObserver(IEventObserver o) {
		d_observers.remove(o);
	}

	public void pause() {
		d_paused++;
	}

	public void resume() {
		if (d_paused > 0 && --d_paused == 0) fire();
	}

	public void added(Object obj) {
		record(obj).d_added.add(obj);
		fire();
	}

	public void removed(Object obj) {
		record(obj).d_removed.add(obj);
		fire();
	}

	public void changed(Object obj, Object key) {
		record(obj).d_changed.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(obj);
		fire();
	}

	private Record record(Object obj) {
		return d_records.computeIfAbsent(obj.getClass(), c -> new Record());
	}

	/** Hands the collected events, as one batch, to each observer. */
	private void fire() {
		if (d_paused > 0 || d_records.isEmpty()) return;
		Events batch = new Events();
		batch.d_records = d_records;
		d_records = new LinkedHashMap<>();
		for (IEventObserver o : new ArrayList<>(d_observers)) o.update(batch);
	}

	private static class Record implements IEventRecord {
		final Set<Object> d_added = new LinkedHashSet<>();
		final Set<Object> d_removed = new LinkedHashSet<>();
		final Map<Object, Set<Object>> d_changed = new HashMap<>();

		void addAll(Record r) {
			d_added.addAll(r.d_added);
			d_removed.addAll(r.d_removed);
			r.d_changed.forEach((k, v) -> d_changed.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v));
		}

		public boolean hasAddedObjs() {
			return !d_added.isEmpty();
		}

		public boolean hasRemovedObjs() {
			return !d_removed.isEmpty();
		}

		public boolean hasChangedObjs(Object key) {
			return d_changed.containsKey(key);
		}

		public Collection<?> getChangedObjs(Object key) {
			Set<Object> s = d_changed.get(key);
			return s == null ? new ArrayList<>() : s;
		}

		public boolean isModified() {
			return hasAddedObjs() || hasRemovedObjs() || !d_changed.isEmpty();
		}
	}
}
