/*
 * Edits a VectorProps through a modal dialog. The controls are seeded from the props, and
 * listeners keep the colour button and the range fields enabled only when they apply. The entries
 * are written back only after doModal returns OK. The chosen solid colour is held in d_color
 * between the chooser and the write-back.
 */
package obvalio.gui.resultsview;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;

import obvalio.gui.resultsview.data.VectorProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiRadioButton;

/**
 * Vector Properties: the vectors' colour (by magnitude or one solid colour), their magnitude range
 * (automatic or given, linear or logarithmic) and their scale. OK writes them to the VectorProps.
 */
@SuppressWarnings("serial")
public class EditVectorPropsDlg extends guiDialog {
	private final VectorProps d_props;
	private final guiRadioButton d_byMag = new guiRadioButton("Color by Magnitude");
	private final guiRadioButton d_solid = new guiRadioButton("Solid Color:");
	private final JButton d_colorBtn = new JButton("Color...");
	private final JCheckBox d_auto = new JCheckBox("Automatic Range");
	private final JCheckBox d_log = new JCheckBox("Logarithmic");
	private final guiDoubleField d_min, d_max, d_scale;
	/**
	 * This is the last colour picked; it starts as the props' solid colour even when colouring by
	 * magnitude.
	 */
	private Color d_color;

	public EditVectorPropsDlg(JFrame owner, VectorProps props) {
		super(owner, "Vector Properties", OK | CANCEL);
		d_props = props;
		d_color = props.getSolidColor();
		d_min = new guiDoubleField(props.getMin());
		d_max = new guiDoubleField(props.getMax());
		d_scale = new guiDoubleField(props.getScale());
		ButtonGroup g = new ButtonGroup();
		g.add(d_byMag);
		g.add(d_solid);
		(props.isColorByMagnitude() ? d_byMag : d_solid).setSelected(true);
		d_auto.setSelected(props.isAuto());
		d_log.setSelected(props.isLogarithmic());
		d_colorBtn.setBackground(d_color);
		d_colorBtn.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, "Vector Color", d_color);
			// The chooser returns null when cancelled, which leaves the colour as it was.
			if (c != null) d_colorBtn.setBackground(d_color = c);
		});
		d_solid.addItemListener(e -> d_colorBtn.setEnabled(d_solid.isSelected()));
		d_auto.addItemListener(e -> {
			d_min.setEnabled(!d_auto.isSelected());
			d_max.setEnabled(!d_auto.isSelected());
		});
		// The selections above were made before the listeners were added, so the starting enabled
		// states are set here by hand.
		d_colorBtn.setEnabled(d_solid.isSelected());
		d_min.setEnabled(!d_auto.isSelected());
		d_max.setEnabled(!d_auto.isSelected());
		GridBagHelper h = new GridBagHelper(getDialogPane());
		h.addRow(d_byMag);
		h.addRow(d_solid, d_colorBtn);
		h.addRow(d_auto);
		h.addRow("Minimum:", d_min);
		h.addRow("Maximum:", d_max);
		h.addRow(d_log);
		h.addRow("Scale:", d_scale);
		h.finalizeRows();
	}

	/** A scale of 0 or more; a given range needs min below max, and above 0 when logarithmic. */
	@Override
	protected boolean validateData() {
		Object min = d_min.getValue(), max = d_max.getValue(), scale = d_scale.getValue();
		String msg = null;
		// Each check is reached only when the ones before it pass, and min and max are ignored
		// under Automatic Range. For example, with automatic off, min 0, max 5 and Logarithmic on,
		// only the third check fails.
		if (scale == null || (Double) scale < 0)
			msg = "The scale must be a number of 0 or more.";
		else if (!d_auto.isSelected() && (min == null || max == null || (Double) min >= (Double) max))
			msg = "The minimum must be a number below the maximum.";
		else if (!d_auto.isSelected() && d_log.isSelected() && (Double) min <= 0)
			msg = "A logarithmic range needs a minimum above 0.";
		if (msg != null) {
			showInvalidEntryMessage(this, msg);
			return false;
		}
		return true;
	}

	/** Shows the dialog; on OK (1) the entries are written to the properties. */
	@Override
	public int doModal() {
		int r = super.doModal();
		// Any result other than OK leaves the props untouched.
		if (r != OK) return r;
		if (d_byMag.isSelected())
			d_props.colorByMagnitude();
		else
			d_props.setSolidColor(d_color);
		d_props.setAuto(d_auto.isSelected());
		// With an automatic range, the stored min and max are kept as they were.
		if (!d_auto.isSelected()) {
			d_props.setMin((Double) d_min.getValue());
			d_props.setMax((Double) d_max.getValue());
		}
		d_props.setLogarithmic(d_log.isSelected());
		d_props.setScale((Double) d_scale.getValue());
		return r;
	}
}
