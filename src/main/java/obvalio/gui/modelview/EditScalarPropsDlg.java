/*
 * Shows a ScalarProps' range, colour count, log and clip flags in a two-column dialog and writes
 * them back only when the dialog ends with OK; Cancel leaves the props as they were. Checking Use
 * data range just disables the range fields.
 */
package obvalio.gui.modelview;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import obvalio.gui.modelview.util.ScalarProps;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;

/**
 * Edits a scalar's colouring: the range (or the data's own), the number of colours, a log scale
 * and clipping. OK (1) applies the changes.
 */
public class EditScalarPropsDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final ScalarProps d_props;
	private final JCheckBox d_auto = new JCheckBox("Use data range"), d_log = new JCheckBox("Logarithmic"),
			d_clip = new JCheckBox("Clip values outside the range");
	private final guiDoubleField d_min, d_max;
	private final JSpinner d_colors;

	public EditScalarPropsDlg(JFrame owner, ScalarProps props) {
		super(owner, "Scalar Properties", OK | CANCEL);
		d_props = props;
		d_min = new guiDoubleField(props.getMin());
		d_max = new guiDoubleField(props.getMax());
		// The spinner keeps the count from 2 to 256; the props' count must already lie there, as
		// SpinnerNumberModel rejects a start value outside its bounds.
		d_colors = new JSpinner(new SpinnerNumberModel(props.getNumberOfColors(), 2, 256, 1));
		d_auto.setSelected(props.isAuto());
		d_log.setSelected(props.isLogarithmic());
		d_clip.setSelected(props.isClipping());
		d_auto.addActionListener(e -> enableRange());
		getDialogPane().setLayout(new GridLayout(0, 2, 6, 4));
		getDialogPane().add(d_auto);
		// The empty cell ends the first row, so each label and its field share a row.
		getDialogPane().add(new JLabel());
		getDialogPane().add(new JLabel("Minimum:"));
		getDialogPane().add(d_min);
		getDialogPane().add(new JLabel("Maximum:"));
		getDialogPane().add(d_max);
		getDialogPane().add(new JLabel("Colors:"));
		getDialogPane().add(d_colors);
		getDialogPane().add(d_log);
		getDialogPane().add(d_clip);
		// Sets the fields' enabled state to match the box from the start.
		enableRange();
	}

	private void enableRange() {
		d_min.setEnabled(!d_auto.isSelected());
		d_max.setEnabled(!d_auto.isSelected());
	}

	@Override
	public int doModal() {
		int r = super.doModal();
		if (r == OK) {
			// The range fields are stored even while Use data range is checked; setAuto comes
			// last.
			d_props.setRange((Double) d_min.getValue(), (Double) d_max.getValue());
			d_props.setClipping(d_clip.isSelected());
			d_props.setNumberOfColors((Integer) d_colors.getValue());
			d_props.setLogarithmic(d_log.isSelected());
			d_props.setAuto(d_auto.isSelected());
		}
		// Returns the dialog's own result, so callers can test it for OK.
		return r;
	}
}
