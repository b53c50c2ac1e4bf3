// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d): the displayables a RenderPanel draws.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import thunderheadeng.geometry.AABox;

public class Scene {
	private final List<IDisplayable> d_objs = new ArrayList<IDisplayable>();

	public void addObjects(IDisplayable... objs) {
		addObjects(Arrays.asList(objs));
	}

	public void addObjects(Collection<? extends IDisplayable> objs) {
		for (IDisplayable o : objs)
			if (!d_objs.contains(o))
				d_objs.add(o);
	}

	public void removeObjects(IDisplayable... objs) {
		removeObjects(Arrays.asList(objs));
	}

	public void removeObjects(Collection<? extends IDisplayable> objs) {
		d_objs.removeAll(objs);
	}

	/** Hands every visible object to r. */
	public void render(FlatRenderer r) {
		for (IDisplayable o : d_objs)
			if (o.isVisible())
				o.render(r);
	}

	/** Bounds of the visible objects, null when there are none. */
	public AABox getBounds() {
		FlatRenderer r = new FlatRenderer();
		render(r);
		return r.getBounds();
	}
}
