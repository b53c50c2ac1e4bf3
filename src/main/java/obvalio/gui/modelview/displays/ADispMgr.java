package obvalio.gui.modelview.displays;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import thunderheadeng.util.Events;

/**
 * Makes and keeps up to date one kind of display of a ModelView's scene.
 */
public abstract class ADispMgr {
	/** Adds this manager's displays to the view's scene. */
	public abstract void addToScene(ModelView mv);

	public abstract void removeFromScene(ModelView mv);

	/** Follows a batch of events (selection, visibility, filters). */
	public abstract void update(ModelView mv, Events events);

	/** Rebuilds the displays from the document. */
	public abstract void update(ModelView mv, ObvaLioDoc doc);
}
