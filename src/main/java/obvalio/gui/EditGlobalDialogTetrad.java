/*
 * Shows one check box for dual porosity, ticked when the model's flag is non-zero; apply writes
 * the flag back as 1 when the box is ticked and 0 when it is not.
 */
package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.Frame;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;

/** Global Properties: whether the model is dual porosity (adds the fracture properties). */
@SuppressWarnings("serial")
public class EditGlobalDialogTetrad extends TetradPropsDialog {
	private final guiCheckBox d_dual = new guiCheckBox("Dual porosity (matrix and fractures)");

	public EditGlobalDialogTetrad(Frame owner, TetradDoc doc) {
		super(owner, doc, "Global Properties");
		d_dual.setSelected(getDualPorosity(doc.getLegacyAttrs()) != 0);
		GridBagUtil.add(getDialogPane(), d_dual, 0, 0, 2, 1, 2, 0, 2, 0);
	}

	@Override
	protected void apply() {
		setDualPorosity(d_doc.getLegacyAttrs(), d_dual.isSelected() ? 1 : 0);
	}
}
