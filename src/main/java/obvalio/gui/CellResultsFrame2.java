/*
 * Shows one CellResultsView2 in an 800 by 500 window that is disposed when closed. The setters
 * pass straight to the view, so a caller can preset the variable, the time and the mark style
 * after construction.
 */
package obvalio.gui;

import java.util.Map;

import javax.swing.JFrame;

import obvalio.mesh.ElemEncoder;
import obvalio.results.LineData;

/**
 * The window of a CellResultsView2 (Line Plot).
 */
@SuppressWarnings("serial")
public class CellResultsFrame2 extends JFrame {
	private final CellResultsView2 d_view;

	public CellResultsFrame2(LineData data, LineData line, Map<Integer, String> names, CellResultsView2.Mode mode,
			ElemEncoder enc) {
		super("Line Plot");
		d_view = new CellResultsView2(data, line, names, mode, enc);
		getContentPane().add(d_view);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 500);
	}

	public void setSelectedVar(int var) {
		d_view.setSelectedVar(var);
	}

	public void setSelectedTime(int time) {
		d_view.setSelectedTime(time);
	}

	/**
	 * style uses the view's bits: 1 draws lines, 4 draws marks, 8 fills them.
	 */
	public void setMarkStyle(int style) {
		d_view.setMarkStyle(style);
	}
}
