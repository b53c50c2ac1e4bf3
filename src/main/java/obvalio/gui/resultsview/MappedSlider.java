package obvalio.gui.resultsview;

import java.util.Hashtable;
import java.util.function.DoubleConsumer;

import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * A slider whose whole-number positions stand for value * unit.
 */
@SuppressWarnings("serial")
class MappedSlider extends JSlider {
	private final double d_unit;
	private boolean d_setting;

	/** labels: position, text, position, text, ... */
	MappedSlider(int min, int max, double unit, Object... labels) {
		super(min, max, min);
		d_unit = unit;
		Hashtable<Integer, JLabel> table = new Hashtable<>();
		for (int i = 0; i < labels.length; i += 2) table.put((Integer) labels[i], new JLabel((String) labels[i + 1]));
		setLabelTable(table);
		setPaintLabels(true);
	}

	public double getMappedValue() {
		return getValue() / d_unit;
	}

	/** Moves the knob to the value, nearest position, without telling the onChange action. */
	public void setMappedValue(double value) {
		d_setting = true;
		try {
			setValue((int) Math.round(value * d_unit));
		} finally {
			d_setting = false;
		}
	}

	/** Runs action with the value once the user lets go of the knob. */
	void onChange(DoubleConsumer action) {
		addChangeListener(e -> {
			if (!d_setting && !getValueIsAdjusting()) action.accept(getMappedValue());
		});
	}
}
