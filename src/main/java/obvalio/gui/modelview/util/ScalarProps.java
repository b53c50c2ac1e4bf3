package obvalio.gui.modelview.util;

import obvalio.core.Attributes;

/**
 * How a scalar is coloured: the range (the data's own when auto), the number of colour bands, a
 * log scale, and whether values outside the range are clipped; its colour table follows them.
 */
public class ScalarProps {
	private int d_nColors = 16;
	private boolean d_auto = true, d_log, d_clipping;
	private double d_min, d_max = 1, d_dataMin, d_dataMax = 1;
	private final vtkColorTable d_table = new vtkColorTable();

	public ScalarProps(boolean clipping) {
		d_clipping = clipping;
		updateTable();
	}

	public int getNumberOfColors() {
		return d_nColors;
	}

	public void setNumberOfColors(int n) {
		d_nColors = n;
		updateTable();
	}

	public boolean isAuto() {
		return d_auto;
	}

	public void setAuto(boolean auto) {
		d_auto = auto;
		updateTable();
	}

	public boolean isLogarithmic() {
		return d_log;
	}

	public void setLogarithmic(boolean log) {
		d_log = log;
		updateTable();
	}

	public boolean isClipping() {
		return d_clipping;
	}

	public void setClipping(boolean clipping) {
		d_clipping = clipping;
	}

	/** The range used when not auto. */
	public void setRange(double min, double max) {
		d_min = min;
		d_max = max;
		updateTable();
	}

	/** The data's range; the range in use when auto. */
	public void setDataBounds(double min, double max) {
		d_dataMin = min;
		d_dataMax = max;
		updateTable();
	}

	public double[] getDataRange() {
		return new double[] { d_dataMin, d_dataMax };
	}

	public double getMin() {
		return d_auto ? d_dataMin : d_min;
	}

	public double getMax() {
		return d_auto ? d_dataMax : d_max;
	}

	public vtkColorTable getLookupTable() {
		return d_table;
	}

	public Attributes saveAttributeSet() {
		Attributes a = new Attributes();
		a.add("NumColors", d_nColors);
		a.add("Auto", d_auto);
		a.add("Log", d_log);
		a.add("Clipping", d_clipping);
		a.add("Min", d_min);
		a.add("Max", d_max);
		return a;
	}

	public void loadAttributeSet(Attributes a) {
		d_nColors = a.getInt("NumColors");
		d_auto = a.getBool("Auto");
		d_log = a.getBool("Log");
		d_clipping = a.getBool("Clipping");
		d_min = (Double) a.get("Min");
		d_max = (Double) a.get("Max");
		updateTable();
	}

	private void updateTable() {
		vtk.vtkLookupTable t = d_table.getVtkTable();
		t.SetNumberOfTableValues(d_nColors);
		t.SetTableRange(getMin(), Math.max(getMax(), getMin() + 1e-12));
		if (d_log && getMin() > 0)
			t.SetScaleToLog10();
		else
			t.SetScaleToLinear();
		t.ForceBuild();
	}
}
