// Stand-in for the maker's thunderheadeng GUI library: a document with a modified flag and the
// views that show it. Saved with Java serialization, so the views are transient.
package thunderheadeng.gui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Document implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient List<View> d_views;
	private transient boolean d_modified;

	public boolean isModified() {
		return d_modified;
	}

	public void setModified() {
		d_modified = true;
	}

	public void clearModified() {
		d_modified = false;
	}

	public void addView(View v) {
		views().add(v);
	}

	public void removeView(View v) {
		views().remove(v);
	}

	public void updateViews() {
		for (View v : new ArrayList<>(views())) v.update(this);
	}

	private List<View> views() {
		if (d_views == null) d_views = new ArrayList<>();
		return d_views;
	}
}
