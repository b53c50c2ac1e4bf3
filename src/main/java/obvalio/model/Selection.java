package obvalio.model;

import obvalio.gui.ObvaLio;
import thunderheadeng.util.SetMetrics;

/**
 * The selected objects of a document; each one added or removed is posted as a change under
 * ObvaLio.SELECTION.
 */
public class Selection extends SetMetrics {
	@Override
	protected void changed(Object obj) {
		ObvaLio app = ObvaLio.getApp();
		if (app != null) app.getEvents().changed(obj, ObvaLio.SELECTION);
	}
}
