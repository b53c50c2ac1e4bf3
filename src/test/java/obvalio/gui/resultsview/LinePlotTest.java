/*
 * Checks line plots of cell results. A made-up data set with two variables and two time steps on a
 * three-cell rectangular mesh is cut by a line running through the whole grid, and the line data
 * it yields feeds a results frame whose chart series is read back point by point. A second test
 * enters a coordinate past the grid and expects the dialog to refuse it and the Cancel path to end
 * the dialog.
 */
package obvalio.gui.resultsview;

import static org.junit.jupiter.api.Assertions.*;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

import obvalio.Gui;
import obvalio.gui.CellResultsFrame2;
import obvalio.gui.CellResultsView2;
import obvalio.mesh.MeshRect;
import obvalio.results.AbstractData3D;
import obvalio.results.Data3D;
import obvalio.results.LineData;
import obvalio.value.Value;
import obvalio.value.ValueConst;
import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiDoubleField;

class LinePlotTest {
	/** Three cells along x (nodes at 0.5, 2, 4.5); P = 10*cell + step, T = 100 + cell. */
	static Data3D data() {
		// Cell values come straight from the formula: at step 1 variable P gives 10*0+1 = 1,
		// 10*1+1 = 11 and 10*2+1 = 21 for cells 0, 1 and 2.
		AbstractData3D d = new AbstractData3D() {
			public int getNumVariables() { return 2; }
			public String varIndexToName(int v) { return v == 0 ? "P" : "T"; }
			public int varNameToIndex(String n) { return "P".equals(n) ? 0 : "T".equals(n) ? 1 : -1; }
			public int getNumTimesteps(int v) { return 2; }
			public double[] getTimes(int v) { return new double[] {0, 10}; }
			public int getNumCells(int t) { return 3; }
			public int[] getCellIDs(int t) { return new int[] {0, 1, 2}; }
			public double getCellValue(int c, int t, int v) { return v == 0 ? 10 * c + t : 100 + c; }
			public void dispose() {}
		};
		// x nodes 0, 1, 3 and 6 give cells centred at 0.5, 2 and 4.5; y runs 0 to 2 and z runs
		// from 0 to 2 by the two constant values.
		d.setMesh(new MeshRect(new double[] {0, 1, 3, 6}, new double[] {0, 2},
			new Value[] {new ValueConst(0), new ValueConst(2)}));
		return d;
	}

	@Test
	void plotsTheVariableAlongTheLine() throws Exception {
		Data3D data = data();
		CellResultsFrame2 fr = Gui.edt(() -> {
			// The box from (0,0,0) to (6,2,2) matches the mesh's extent, so the line crosses all
			// three cells in order.
			LinePlotDlg dlg = new LinePlotDlg(null, new AABox(0, 0, 0, 6, 2, 2));
			LineData line = dlg.getLinePlotData(data.getMesh(), data);
			assertArrayEquals(new int[] {0, 1, 2}, line.getCellIDs(0));
			dlg.dispose();
			CellResultsFrame2 f = new CellResultsFrame2(line, line, line.getCellNames(), CellResultsView2.Mode.LINE,
				data.getMesh().getEncoder());
			f.setSelectedVar(0);
			f.setSelectedTime(1);
			f.setMarkStyle(13);
			return f;
		});
		XYSeries s = Gui.edt(() -> ((XYSeriesCollection) Gui.find(fr, ChartPanel.class).getChart().getXYPlot()
			.getDataset()).getSeries(0));
		assertEquals(3, s.getItemCount());
		// x is the distance along the line from the first cell centre: 0.5 to 0.5 is 0, 2 is 1.5,
		// 4.5 is 4; y is P at step 1, namely 1, 11 and 21.
		double[][] xy = {{0, 1}, {1.5, 11}, {4, 21}};
		for (int k = 0; k < 3; k++) {
			assertEquals(xy[k][0], s.getX(k).doubleValue(), 1e-12);
			assertEquals(xy[k][1], s.getY(k).doubleValue(), 1e-12);
		}
		// The series is keyed by the name of the selected variable.
		assertEquals("P", s.getKey());
		Gui.edt(() -> { fr.dispose(); return null; });
	}

	@Test
	void refusesALineOutsideTheGrid() throws Exception {
		LinePlotDlg dlg = Gui.edt(() -> new LinePlotDlg(null, new AABox(0, 0, 0, 6, 2, 2)));
		StringBuilder told = new StringBuilder();
		Gui.onDialog(d -> {
			// The first double field found gets 7, past 6, the grid's largest coordinate; the
			// refusal text is taken while the dialog is still open, then Cancel ends it.
			Gui.find(d, guiDoubleField.class).setText("7");
			told.append(Gui.refusal(d));
			Gui.button(d, "Cancel").doClick();
		});
		// doModal runs on the event thread, and after Cancel it must return something other than
		// 1.
		assertNotEquals(1, (int) Gui.edt(dlg::doModal));
		assertEquals("The line must lie inside the grid's bounds.", told.toString());
	}
}
