package obvalio.gui.modelview.displays;

import obvalio.gui.ObvaLioDoc;
import obvalio.gui.modelview.ModelView;
import thunderheadeng.util.Events;

/**
 * The document's background image under a view. The image is draped on the top faces through
 * ModelView.getTopMaterial; no action sets one yet, so there is nothing more to draw here.
 */
public class BGImageMgr extends ADispMgr {
	public BGImageMgr(ModelView mv) {
	}

	/** Follows the document's top image. */
	public void updateBGImage(ObvaLioDoc doc) {
	}

	public void addToScene(ModelView mv) {
	}

	public void removeFromScene(ModelView mv) {
	}

	public void update(ModelView mv, Events events) {
	}

	public void update(ModelView mv, ObvaLioDoc doc) {
	}
}
