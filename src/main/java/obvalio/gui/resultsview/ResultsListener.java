package obvalio.gui.resultsview;

import obvalio.results.Data3D;

/**
 * Told when the results view has shown new or updated results.
 */
public interface ResultsListener {
	void dataChanged(Data3D data);
}
