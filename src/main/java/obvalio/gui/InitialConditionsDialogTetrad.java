package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.Frame;

/** Initial Conditions of the model, which cells inherit unless they hold their own. */
@SuppressWarnings("serial")
public class InitialConditionsDialogTetrad extends TetradPropsDialog {
	public InitialConditionsDialogTetrad(Frame owner, TetradDoc doc) {
		super(owner, doc, "Initial Conditions");
		addRows(doc.getLegacyAttrs(), INIT);
		if (getDualPorosity(doc.getLegacyAttrs()) != 0) addRows(doc.getLegacyAttrs(), INIT_FR);
	}
}
