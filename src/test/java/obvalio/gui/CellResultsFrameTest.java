/*
 * Reads a two-step TETRAD cell results file and checks the plot frame. Choosing variable T and
 * both cells gives one series per cell, with time on x and T on the range axis.
 */
package obvalio.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvalio.Gui;
import obvalio.results.CellResultsTetrad;
import obvalio.results.Data3D;

class CellResultsFrameTest {
	@TempDir
	Path dir;

	@Test
	void plotsTheChosenCellsVariableAgainstTime() throws Exception {
		// The first step lists B2 before A1, yet the series come out as A1 and then B2. "2.5-01"
		// has an exponent without E and is read as 0.25.
		Path f = Files.writeString(dir.resolve("cells.out"), "TETRAD cell results\n\n NPLOT  TIME\n"
			+ " 2 0.0\n\nCELL P T\nB2 110 210\nA1 100 200\n NPLOT  TIME\n"
			+ " 2 10.0\n\nCELL P T\nA1 101 201\nB2 111 2.5-01\n");
		CellResultsTetrad r = new CellResultsTetrad(f.toString());
		Data3D data = r.readData();
		CellResultsFrame fr = Gui.edt(() -> new CellResultsFrame(null, data, r.getNameMap()));
		XYSeriesCollection s = Gui.edt(() -> {
			Gui.find(fr, JComboBox.class).setSelectedItem("T");
			Gui.find(fr, JList.class).setSelectedIndices(new int[] {0, 1});
			return (XYSeriesCollection) Gui.find(fr, ChartPanel.class).getChart().getXYPlot().getDataset();
		});
		assertEquals(2, s.getSeriesCount());
		assertEquals("A1", s.getSeriesKey(0));
		assertEquals("B2", s.getSeriesKey(1));
		assertEquals(10.0, s.getSeries(1).getX(1).doubleValue());
		// Series 1 is B2: T is 210 at time 0 and 0.25 at time 10.
		assertEquals(210.0, s.getSeries(1).getY(0).doubleValue());
		assertEquals(0.25, s.getSeries(1).getY(1).doubleValue());
		assertEquals("T", Gui.edt(() -> Gui.find(fr, ChartPanel.class).getChart().getXYPlot().getRangeAxis().getLabel()));
		Gui.edt(() -> { fr.dispose(); return null; });
	}
}
