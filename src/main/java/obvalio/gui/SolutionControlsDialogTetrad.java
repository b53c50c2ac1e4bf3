/*
 * Solution Controls dialog over four run-control keys of the TETRAD attributes, adding one check
 * across rows to the per-row range checks.
 */
package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.Frame;

/** Solution Controls: the run's end time, time steps and step limit. */
@SuppressWarnings("serial")
public class SolutionControlsDialogTetrad extends TetradPropsDialog {
	public SolutionControlsDialogTetrad(Frame owner, TetradDoc doc) {
		super(owner, doc, "Solution Controls");
		addRows(doc.getLegacyAttrs(), TETRAD_TMAX, TETRAD_DTINIT, TETRAD_DTMAX, TETRAD_MAXSTEPS);
	}

	@Override
	protected boolean validateMore() {
		// E.g. first step 1, largest 30, end 365 passes; first step 40 fails.
		if (get(TETRAD_DTMAX) >= get(TETRAD_DTINIT) && get(TETRAD_DTINIT) <= get(TETRAD_TMAX)) return true;
		showInvalidEntryMessage(this, "The first time step may not exceed the largest one or the end time.");
		return false;
	}
}
