/*
 * Plots results over time from a Data3D: one variable, chosen in a combo box, and one line for
 * each cell selected in a list. The constructor sorts the name map by cell id into d_ids and the
 * list's labels, so list index i always stands for cell d_ids.get(i). Changing the variable or the
 * cell selection calls plot, which rebuilds every series from scratch.
 */
package obvalio.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import obvalio.results.Data3D;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;

/**
 * Cell History Plots: the chosen variable against time for the chosen cells, one line a cell,
 * named by the name map (cell id to name).
 */
@SuppressWarnings("serial")
public class CellResultsFrame extends JFrame {
	private final Data3D d_data;
	private final List<Integer> d_ids = new ArrayList<>();
	private final JComboBox<String> d_var = new JComboBox<>();
	private final JList<String> d_cells;
	private final XYSeriesCollection d_series = new XYSeriesCollection();
	private final JFreeChart d_chart;

	public CellResultsFrame(ObvaLioDoc doc, Data3D data, Map<Integer, String> names) {
		super("Cell History");
		d_data = data;
		List<String> labels = new ArrayList<>();
		// The TreeMap puts the cells in ascending id order. For ids 12 and 5 the list shows cell
		// 5's name first, and d_ids becomes [5, 12].
		for (Map.Entry<Integer, String> e : new TreeMap<>(names).entrySet()) {
			d_ids.add(e.getKey());
			labels.add(e.getValue());
		}
		d_cells = new JList<>(labels.toArray(new String[0]));
		for (int v = 0; v < data.getNumVariables(); v++) d_var.addItem(data.varIndexToName(v));
		d_chart = ChartFactory.createXYLineChart("", "Time", "", d_series, PlotOrientation.VERTICAL, true, true, false);

		JPanel left = new JPanel(new GridBagLayout());
		GridBagUtil.add(left, new guiLabel("Variable:"), 0, 0, 1, 1, 6, 6, 6, 6);
		GridBagUtil.add(left, d_var, 0, 1, 1, 1, 0, 6, 6, 6, 2, 1, 0);
		GridBagUtil.add(left, new guiLabel("Cells:"), 0, 2, 1, 1, 6, 6, 6, 6);
		GridBagUtil.add(left, new JScrollPane(d_cells), 0, 3, 1, 1, 0, 6, 6, 6, 1, 1, 1);
		getContentPane().add(left, BorderLayout.WEST);
		getContentPane().add(new ChartPanel(d_chart), BorderLayout.CENTER);
		d_var.addActionListener(e -> plot());
		d_cells.addListSelectionListener(e -> plot());
		// Selecting the first cell makes the window open with a line already drawn. The explicit
		// plot call still sets the axis label when the list is empty.
		if (!labels.isEmpty()) d_cells.setSelectedIndex(0);
		plot();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 500);
	}

	/** Redraws the chosen cells' histories of the chosen variable. */
	private void plot() {
		int var = d_var.getSelectedIndex();
		// The old series are cleared before the checks, so no stale lines remain when no variable
		// is chosen.
		d_series.removeAllSeries();
		if (var < 0) return;
		d_chart.getXYPlot().getRangeAxis().setLabel((String) d_var.getSelectedItem());
		double[] t = d_data.getTimes(var);
		for (int i : d_cells.getSelectedIndices()) {
			// With autoSort off, points stay in time order as added.
			XYSeries s = new XYSeries(d_cells.getModel().getElementAt(i), false);
			double[] v = d_data.getCellHistory(d_ids.get(i), var);
			// The history is indexed by the same k as the times, so each cell's history must hold
			// at least one value per time.
			for (int k = 0; k < t.length; k++) s.add(t[k], v[k]);
			d_series.addSeries(s);
		}
	}
}
