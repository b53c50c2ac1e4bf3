package obvalio.gui.resultsview.data;

import obvalio.gui.ObvaLio;

/**
 * A results object whose changes are posted to the application's events (keyed VISIBILITY for a
 * show/hide, CHANGED otherwise).
 */
public class ResultsObj {
	public static final Object VISIBILITY = "ResultsObj.VISIBILITY";
	public static final Object CHANGED = "ResultsObj.CHANGED";

	public void changedEvt(Object... details) {
		boolean vis = false;
		for (Object d : details)
			vis |= d == VISIBILITY;
		ObvaLio.getApp().getEvents().changed(this, vis ? VISIBILITY : CHANGED);
	}

	/** Holds back events until resume. */
	public void pause() {
		ObvaLio.getApp().pauseEvents();
	}

	public void resume() {
		ObvaLio.getApp().resumeEvents();
	}
}
