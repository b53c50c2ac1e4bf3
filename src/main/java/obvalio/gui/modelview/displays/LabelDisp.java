package obvalio.gui.modelview.displays;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import thunderheadeng.util.Events;

/**
 * The text labels of a view's scene. The document has no labelled objects yet, so it adds none.
 */
public class LabelDisp extends ADispMgr {
	public void addToScene(ModelView mv) {
	}

	public void removeFromScene(ModelView mv) {
	}

	public void update(ModelView mv, Events events) {
	}

	public void update(ModelView mv, ObvaLioDoc doc) {
	}
}
