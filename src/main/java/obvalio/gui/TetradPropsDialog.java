package obvalio.gui;

import static obvalio.core.TetradConstants.*;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import obvalio.legacy.nmt.AttributeSet;
import obvalio.legacy.value.Value;
import obvalio.legacy.value.ValueConst;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;

/**
 * A TETRAD property dialog: rows of numbers, each a key of an attribute set. OK checks every row
 * (refusing an entry that is not a number or is out of range), writes the rows and marks the
 * model modified; Cancel writes nothing.
 */
@SuppressWarnings("serial")
abstract class TetradPropsDialog extends guiDialog {
	/** Label, lowest and highest value of each key; whole numbers where the label says "steps". */
	private static final Object[][] KEYS = {
		{TETRAD_POR, "Porosity", 0.0, 1.0}, {TETRAD_PERMX, "X Permeability (md)", 0.0, Double.MAX_VALUE},
		{TETRAD_PERMY, "Y Permeability (md)", 0.0, Double.MAX_VALUE},
		{TETRAD_PERMZ, "Z Permeability (md)", 0.0, Double.MAX_VALUE}, {TETRAD_NET, "Net to Gross", 0.0, 1.0},
		{TETRAD_PORFR, "Fracture Porosity", 0.0, 1.0},
		{TETRAD_PERMXFR, "Fracture X Permeability (md)", 0.0, Double.MAX_VALUE},
		{TETRAD_PERMYFR, "Fracture Y Permeability (md)", 0.0, Double.MAX_VALUE},
		{TETRAD_PERMZFR, "Fracture Z Permeability (md)", 0.0, Double.MAX_VALUE},
		{TETRAD_FRACSPAC, "Fracture Spacing (m)", Double.MIN_VALUE, Double.MAX_VALUE},
		{TETRAD_FRACWID, "Fracture Width (m)", Double.MIN_VALUE, Double.MAX_VALUE},
		{TETRAD_P, "Pressure (kPa)", 0.0, Double.MAX_VALUE}, {TETRAD_T, "Temperature (C)", -273.15, Double.MAX_VALUE},
		{TETRAD_SG, "Gas Saturation", 0.0, 1.0}, {TETRAD_PFR, "Fracture Pressure (kPa)", 0.0, Double.MAX_VALUE},
		{TETRAD_TFR, "Fracture Temperature (C)", -273.15, Double.MAX_VALUE},
		{TETRAD_SGFR, "Fracture Gas Saturation", 0.0, 1.0},
		{TETRAD_TMAX, "End Time (days)", Double.MIN_VALUE, Double.MAX_VALUE},
		{TETRAD_DTINIT, "First Time Step (days)", Double.MIN_VALUE, Double.MAX_VALUE},
		{TETRAD_DTMAX, "Largest Time Step (days)", Double.MIN_VALUE, Double.MAX_VALUE},
		{TETRAD_MAXSTEPS, "Maximum Time steps", 1.0, 1e9},
		{TETRAD_PRINTINT, "Print Interval (days)", Double.MIN_VALUE, Double.MAX_VALUE}};

	protected final TetradDoc d_doc;
	private final List<Object[]> d_rows = new ArrayList<>(); // key, field, target set

	protected TetradPropsDialog(Frame owner, TetradDoc doc, String title) {
		super(owner, title, OK | CANCEL);
		d_doc = doc;
		getDialogPane().setLayout(new GridBagLayout());
	}

	static Object[] info(String key) {
		for (Object[] k : KEYS) if (k[0].equals(key)) return k;
		throw new IllegalArgumentException(key);
	}

	/** A field named by the key's short name, showing the set's value of the key. */
	static guiDoubleField newField(String key, AttributeSet a) {
		guiDoubleField f = new guiDoubleField();
		f.setName(key.substring(7));
		Value v = (Value) a.getAttribute(key);
		if (v != null) f.setValue(v.getValue());
		return f;
	}

	/** Adds a row for each key, read from and written to the set. */
	protected void addRows(AttributeSet a, String... keys) {
		for (String key : keys) {
			guiDoubleField f = newField(key, a);
			int y = d_rows.size() + 1;
			GridBagUtil.add(getDialogPane(), new guiLabel(info(key)[1] + ":"), 0, y, 1, 1, 2, 0, 2, 6);
			GridBagUtil.add(getDialogPane(), f, 1, y, 1, 1, 2, 0, 2, 0);
			d_rows.add(new Object[] {key, f, a});
		}
	}

	/** The message for an entry of the key that is not a number or is out of range, or null. */
	static String check(String key, String text) {
		Object[] k = info(key);
		double min = (Double) k[2], max = (Double) k[3];
		try {
			double v = Double.parseDouble(text.trim());
			boolean whole = key.equals(TETRAD_MAXSTEPS);
			if (v >= min && v <= max && (!whole || v == Math.rint(v))) return null;
		} catch (NumberFormatException e) {
			// refused below
		}
		return k[1] + ": enter " + (key.equals(TETRAD_MAXSTEPS) ? "a whole number" : "a number")
			+ (min == 0 && max == 1 ? " from 0 to 1" : min > 0 ? " above 0" : min == 0 ? " of 0 or more" : "")
			+ ".";
	}

	@Override
	protected boolean validateData() {
		for (Object[] r : d_rows) {
			guiDoubleField f = (guiDoubleField) r[1];
			String msg = check((String) r[0], f.getText());
			if (msg != null) {
				showInvalidEntryMessage(this, msg);
				f.requestFocusInWindow();
				return false;
			}
		}
		return validateMore();
	}

	/** Checks across rows, after each row is valid. */
	protected boolean validateMore() {
		return true;
	}

	/** The number in the key's row. */
	protected double get(String key) {
		for (Object[] r : d_rows)
			if (r[0].equals(key)) return (Double) ((guiDoubleField) r[1]).getValue();
		throw new IllegalArgumentException(key);
	}

	/** Writes each row's number to its set. */
	protected void apply() {
		for (Object[] r : d_rows)
			((AttributeSet) r[2]).setAttribute((String) r[0], new ValueConst(get((String) r[0])));
	}

	/** Shows the dialog; on OK applies it and marks the model modified. Returns 1 on OK. */
	@Override
	public int doModal() {
		int res = super.doModal();
		if (res == OK) {
			apply();
			d_doc.setModified();
			d_doc.updateViews();
		}
		return res;
	}
}
