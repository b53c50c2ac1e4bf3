package obvalio.gui.resultsview.data;

import java.awt.Color;

import obvalio.core.Attributes;

/**
 * How flux vectors are drawn: the glyph scale, the ratio of the largest to the smallest glyph, the
 * fraction of vectors drawn, the magnitude range (the data's own when auto) and the colour (by
 * magnitude or one colour).
 */
public class VectorProps {
	private double d_scale = 1, d_ratio = 3, d_percentage = 1, d_min, d_max = 1, d_dataMin, d_dataMax = 1;
	private boolean d_auto = true, d_log, d_clipping, d_byMagnitude = true;
	private Color d_solid = Color.BLACK;
	private Runnable d_onScale = () -> {};

	public double getScale() {
		return d_scale;
	}

	public void setScale(double scale) {
		d_scale = scale;
		d_onScale.run();
	}

	/** Run on each new scale (the scale slider follows the Vector Properties dialog). */
	public void onScaleChange(Runnable r) {
		d_onScale = r;
	}

	public double getMagnitudeRatio() {
		return d_ratio;
	}

	public void setMagnitudeRatio(double ratio) {
		d_ratio = ratio;
	}

	/** The fraction (0-1) of the vectors drawn. */
	public double getPercentage() {
		return d_percentage;
	}

	public void setPercentage(double p) {
		d_percentage = p;
	}

	public boolean isAuto() {
		return d_auto;
	}

	public void setAuto(boolean auto) {
		d_auto = auto;
	}

	public boolean isLogarithmic() {
		return d_log;
	}

	public void setLogarithmic(boolean log) {
		d_log = log;
	}

	public boolean isClipping() {
		return d_clipping;
	}

	public double getMin() {
		return d_auto ? d_dataMin : d_min;
	}

	public void setMin(double min) {
		d_min = min;
	}

	public double getMax() {
		return d_auto ? d_dataMax : d_max;
	}

	public void setMax(double max) {
		d_max = max;
	}

	/** The data's magnitude range, the one in use when auto. */
	public void setDataBounds(double min, double max) {
		d_dataMin = min;
		d_dataMax = max;
	}

	public void colorByMagnitude() {
		d_byMagnitude = true;
	}

	public boolean isColorByMagnitude() {
		return d_byMagnitude;
	}

	public Color getSolidColor() {
		return d_solid;
	}

	/** Colours every vector c. */
	public void setSolidColor(Color c) {
		d_solid = c;
		d_byMagnitude = false;
	}

	public Attributes saveAttributeSet() {
		Attributes a = new Attributes();
		a.add("Scale", d_scale);
		a.add("Ratio", d_ratio);
		a.add("Percentage", d_percentage);
		a.add("Min", d_min);
		a.add("Max", d_max);
		a.add("Auto", d_auto);
		a.add("Log", d_log);
		a.add("Clipping", d_clipping);
		a.add("ByMagnitude", d_byMagnitude);
		a.add("Solid", d_solid);
		return a;
	}

	public void loadAttributeSet(Attributes a) {
		d_scale = (Double) a.get("Scale");
		d_ratio = (Double) a.get("Ratio");
		d_percentage = (Double) a.get("Percentage");
		d_min = (Double) a.get("Min");
		d_max = (Double) a.get("Max");
		d_auto = a.getBool("Auto");
		d_log = a.getBool("Log");
		d_clipping = a.getBool("Clipping");
		d_byMagnitude = a.getBool("ByMagnitude");
		d_solid = (Color) a.get("Solid");
	}
}
