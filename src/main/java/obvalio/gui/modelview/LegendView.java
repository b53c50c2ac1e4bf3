/*
 * Draws a vertical colour bar for a VTK lookup table on its own panel: the title, the unit, one
 * box per table colour with the highest at the top, and up to eleven values at evenly spaced box
 * edges. The setters only store state; update() or repaint() redraws. The same painter serves for
 * screenshots, drawing into whatever size it is given, and with no table it draws nothing.
 */
package obvalio.gui.modelview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import obvalio.gui.modelview.util.vtkColorTable;
import obvalio.unitsystem.UnitInfo;
import thunderheadeng.gui.Document;
import thunderheadeng.scene3d.nativebuffered.DisplayProps;
import thunderheadeng.scene3d.nativebuffered.ILayoutManager;
import vtk.vtkLookupTable;

/**
 * A colour bar for a colour table: its title, its unit, a box per colour and the values at the
 * box edges (in the display unit when the unit is known).
 */
public class LegendView {
	private static final int BOX_W = 20, ROWS = 11;

	private final JPanel d_panel = new JPanel() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintLegend((Graphics2D) g, getWidth(), getHeight());
		}
	};
	private vtkColorTable d_table;
	private String d_title = "";
	private UnitInfo d_unit;
	private Color d_text = Color.BLACK, d_border = Color.BLACK;

	public LegendView(Component renderComp, Color background, DisplayProps props) {
		d_panel.setBackground(background);
		d_panel.setPreferredSize(new Dimension(130, 200));
	}

	public Component asComponent() {
		return d_panel;
	}

	/** The table shown, null for none. */
	public void setInput(vtkColorTable table) {
		d_table = table;
	}

	public void setTitle(String title) {
		d_title = title;
	}

	public void setUnitInfo(UnitInfo unit) {
		d_unit = unit;
	}

	public void setTextColor(Color c) {
		d_text = c;
	}

	public void setLegendBorderColor(Color c) {
		d_border = c;
	}

	public void update() {
		d_panel.revalidate();
		d_panel.repaint();
	}

	public void update(Document doc) {
		update();
	}

	public void repaint() {
		d_panel.repaint();
	}

	/** Paints the legend, for a screenshot. */
	public ILayoutManager getScreenshotLayout() {
		// paintLegend serves as the layout, drawing into the width and height the screenshot
		// passes.
		return this::paintLegend;
	}

	private void paintLegend(Graphics2D g, int w, int h) {
		if (d_table == null)
			return;
		vtkLookupTable t = d_table.getVtkTable();
		int n = (int) t.GetNumberOfTableValues();
		double[] r = t.GetTableRange();
		// Labels are spaced in log only when the table scale is log10 (VTK's value 1) and the
		// range's minimum is above zero, since log10 of zero or less is undefined.
		boolean log = t.GetScale() == 1 && r[0] > 0;
		FontMetrics fm = g.getFontMetrics();
		// The bar starts below two text lines and fills down to one line above the bottom, but is
		// never shorter than n pixels. E.g. h 200, line height 15, n 10 gives y0 40 and barH 145.
		int lh = fm.getHeight(), y0 = 2 * lh + 10, x0 = 8, barH = Math.max(n, h - y0 - lh);
		g.setColor(d_text);
		g.drawString(d_title, x0, lh);
		String unit = unitName();
		if (unit != null)
			g.drawString("(" + unit + ")", x0, 2 * lh);
		for (int i = 0; i < n; i++) {
			// The table is read in reverse, so its last (highest) colour is at the top.
			double[] c = t.GetTableValue(n - 1 - i);
			// Edges come from i * barH / n in integers, so the boxes tile with no gaps: with barH
			// 145 and n 10, the first box runs 40 to 54, the next 54 to 69.
			int top = y0 + i * barH / n, bot = y0 + (i + 1) * barH / n;
			g.setColor(new Color((float) c[0], (float) c[1], (float) c[2]));
			g.fillRect(x0, top, BOX_W, bot - top);
		}
		g.setColor(d_border);
		g.drawRect(x0, y0, BOX_W, barH);
		// values at up to ROWS box edges, top (max) to bottom (min)
		g.setColor(d_text);
		// No more labels than box edges.
		int rows = Math.min(ROWS, n + 1);
		for (int k = 0; k < rows; k++) {
			// f runs from 1 down to 0, so the first label is the maximum. With 11 rows, k 2 gives
			// f 0.8: a linear range of 0 to 100 gives 80, and a log range of 1 to 1000 gives
			// 10^2.4, about 251.
			double f = 1 - (double) k / (rows - 1);
			double v = log ? Math.pow(10, Math.log10(r[0]) + f * (Math.log10(r[1]) - Math.log10(r[0])))
					: r[0] + f * (r[1] - r[0]);
			// Each label is centred on its edge by half the ascent and printed with four
			// significant digits.
			g.drawString(String.format("%.4g", toDisplay(v)), x0 + BOX_W + 6, y0 + k * barH / (rows - 1) + fm.getAscent() / 2);
		}
	}

	private String unitName() {
		return d_unit == null || d_unit.getDisplay() == null ? null : d_unit.getDisplay().getUnit().toString();
	}

	private double toDisplay(double v) {
		if (d_unit == null || d_unit.getDisplay() == null || d_unit.getStorageUnit() == null)
			return v;
		// Converts from the storage unit to the display unit; if the unit, its display or its
		// storage unit is missing, the value is drawn as stored.
		return d_unit.getStorageUnit().getConverterTo(d_unit.getDisplay().getUnit()).convert(v);
	}
}
