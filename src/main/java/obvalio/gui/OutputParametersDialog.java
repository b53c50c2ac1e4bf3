package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.Frame;

/** Output Controls: how often the run prints its results. */
@SuppressWarnings("serial")
public class OutputParametersDialog extends TetradPropsDialog {
	public OutputParametersDialog(Frame owner, TetradDoc doc) {
		super(owner, doc, "Output Controls");
		addRows(doc.getLegacyAttrs(), TETRAD_PRINTINT);
	}
}
