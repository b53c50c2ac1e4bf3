/*
 * Plots one variable at one time step along an ordered line of cells. The x value of each cell is
 * its cumulative node-to-node distance from the first cell. The constructor precomputes those
 * distances from the line's mesh, fills the variable box and sets a tooltip naming each point's
 * cell. Values come from data, while cell order and geometry come from line. Changing the variable
 * refills the times through fillTimes, which then replots; changing the time only replots.
 */
package obvalio.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import obvalio.mesh.ElemEncoder;
import obvalio.mesh.IMesh;
import obvalio.results.LineData;
import thunderheadeng.gui.guiLabel;

/**
 * A plot of cell results. LINE: the chosen variable at the chosen time against the distance along
 * the line's cells (from cell node to cell node, starting at 0), each point named by its cell.
 */
@SuppressWarnings("serial")
public class CellResultsView2 extends JPanel {
	public enum Mode { LINE }

	/** setMarkStyle bits: a line through the points, a mark at each point, marks filled. */
	private static final int LINES = 1, MARKS = 4, FILLED = 8;

	private final LineData d_data;
	private final int[] d_cells;
	private final double[] d_dist;
	private final JComboBox<String> d_var = new JComboBox<>();
	private final JComboBox<String> d_time = new JComboBox<>();
	private final XYSeriesCollection d_series = new XYSeriesCollection();
	private final JFreeChart d_chart;

	/** data: the values; line: the cells in order; names: cell id to name, else the encoder's. */
	public CellResultsView2(LineData data, LineData line, Map<Integer, String> names, Mode mode, ElemEncoder enc) {
		super(new BorderLayout());
		d_data = data;
		// Only the cells of the line's entry 0 are plotted, in the order given.
		d_cells = line.getCellIDs(0);
		d_dist = new double[d_cells.length];
		IMesh mesh = line.getMesh();
		// d_dist[0] stays 0. With nodes at (0,0,0), (3,4,0) and (3,4,2), the distances become 0, 5
		// and 7.
		for (int k = 1; k < d_cells.length; k++) {
			Point3d a = mesh.getCell(d_cells[k - 1]).getNode(), b = mesh.getCell(d_cells[k]).getNode();
			d_dist[k] = d_dist[k - 1] + a.distance(b);
		}
		for (int v = 0; v < data.getNumVariables(); v++) d_var.addItem(data.varIndexToName(v));
		d_chart = ChartFactory.createXYLineChart("", "Distance along line", "", d_series, PlotOrientation.VERTICAL,
			false, true, false);
		XYLineAndShapeRenderer r = (XYLineAndShapeRenderer) d_chart.getXYPlot().getRenderer();
		// Item i matches cell i because points are added in cell order and the series does not
		// sort them. The name map is used first, when given and holding the id; otherwise the
		// encoder's code is used, trimmed.
		r.setDefaultToolTipGenerator((ds, s, i) -> {
			int id = d_cells[i];
			String name = names != null && names.get(id) != null ? names.get(id) : enc.encode(id).trim();
			return name + ": " + ds.getYValue(s, i);
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new guiLabel("Variable:"));
		top.add(d_var);
		top.add(new guiLabel("Time:"));
		top.add(d_time);
		add(top, BorderLayout.NORTH);
		add(new ChartPanel(d_chart), BorderLayout.CENTER);
		// Refilling d_time can fire its own listener while items are removed and added. The plot
		// call at the end of fillTimes uses the settled selection.
		d_var.addActionListener(e -> fillTimes());
		d_time.addActionListener(e -> plot());
		fillTimes();
	}

	public void setSelectedVar(int var) {
		d_var.setSelectedIndex(var);
	}

	public void setSelectedTime(int time) {
		d_time.setSelectedIndex(time);
	}

	public void setMarkStyle(int style) {
		XYLineAndShapeRenderer r = (XYLineAndShapeRenderer) d_chart.getXYPlot().getRenderer();
		// For example, style 5 shows lines and hollow marks, and style 13 shows lines and filled
		// marks. Bit 2 has no effect.
		r.setDefaultLinesVisible((style & LINES) != 0);
		r.setDefaultShapesVisible((style & MARKS) != 0);
		r.setDefaultShapesFilled((style & FILLED) != 0);
	}

	/** The chosen variable's times, keeping the chosen step. */
	private void fillTimes() {
		// The old time index is read before clearing, so the same step is kept across a variable
		// change where possible.
		int var = d_var.getSelectedIndex(), t = d_time.getSelectedIndex();
		d_time.removeAllItems();
		if (var >= 0)
			for (double time : d_data.getTimes(var)) d_time.addItem(String.valueOf(time));
		// The index is clamped to the new range: step 7 with only 5 times becomes step 4, and no
		// earlier selection (-1) becomes 0.
		if (d_time.getItemCount() > 0) d_time.setSelectedIndex(Math.max(0, Math.min(t, d_time.getItemCount() - 1)));
		plot();
	}

	private void plot() {
		int var = d_var.getSelectedIndex(), t = d_time.getSelectedIndex();
		d_series.removeAllSeries();
		// t is -1 when the chosen variable has no times, which leaves the chart empty.
		if (var < 0 || t < 0) return;
		String name = (String) d_var.getSelectedItem();
		d_chart.getXYPlot().getRangeAxis().setLabel(name);
		d_chart.setTitle(name + " at time " + d_time.getSelectedItem());
		XYSeries s = new XYSeries(name, false);
		// t is a step index into the variable's times, not a time value.
		for (int k = 0; k < d_cells.length; k++) s.add(d_dist[k], d_data.getCellValue(d_cells[k], t, var));
		d_series.addSeries(s);
	}
}
