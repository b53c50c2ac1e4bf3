/*
 * Loads a whitespace-separated table of well flow data and keeps it for lookup by well index.
 * readWellData reads the first line as well names, then one type per well, then rows that each
 * hold a time followed by a flow and an enthalpy for every well. For two wells, the row "0 10 500
 * 5 300" gives time 0, flow 10 and enthalpy 500 for the first well, and flow 5 and enthalpy 300
 * for the second. Times go into one shared list and each well keeps its own lists, so all of them
 * line up by time index.
 */
package obvalio.gui;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

public class WellFlowRateData {

	private Vector d_wells;
	private Vector d_times;

	public WellFlowRateData(String file) throws IOException
	{
		d_wells = new Vector();
		d_times = new Vector();
		readWellData(file);
	}

	public void readWellData(String file) throws IOException
	{
		FileInputStream fin = new FileInputStream(file);
		InputStreamReader reader = new InputStreamReader(fin);
		StreamTokenizer st = new StreamTokenizer(new BufferedReader(reader));

		// Every character up to space is a separator, and words are built from letters, digits,
		// '+', '-' and '.', so numbers arrive as text in sval and are parsed with Double.
		st.resetSyntax();
		st.whitespaceChars(0, ' ');
		st.wordChars('+','+');
		st.wordChars('-','.');
		st.wordChars('0','9');
		st.wordChars('A', 'Z');
		st.wordChars('a', 'z');
		st.eolIsSignificant(true);
		
		WellData wd = null;

		// First line: well names
		int token;
		while ((token = st.nextToken()) != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
			wd = new WellData();
			wd.d_name = st.sval;
			d_wells.add(wd);
		}

		// Line ends matter only on the name line, so types and data rows may wrap across lines.
		st.eolIsSignificant(false);
		for(int i = 0; i < d_wells.size(); i++) {
			st.nextToken();
			((WellData)d_wells.elementAt(i)).d_type = st.sval;
		}

		try {
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				d_times.add(new Double(st.sval));
				for(int i = 0; i < d_wells.size(); i++) {
					st.nextToken();
					((WellData)d_wells.elementAt(i)).d_flow.add(new Double(st.sval));
					st.nextToken();
					((WellData)d_wells.elementAt(i)).d_enthalpy.add(new Double(st.sval));
				}
			}
		} catch (Exception e) {
			// Any parse failure, such as a missing or non-numeric value, becomes an IOException
			// with no message.
			throw new IOException();
		} finally {
			fin.close();
		}
}

	public int getNumWells()
	{
		return d_wells.size();
	}

	public int getNumTimes()
	{
		return d_times.size();
	}

	public String getWellName(int n)
	{
		return ((WellData)d_wells.elementAt(n)).d_name;
	}

	public String getWellType(int n)
	{
		return ((WellData)d_wells.elementAt(n)).d_type;
	}

	/**
	 * Returns the stored Vector itself, so a caller's changes alter this object's data.
	 */
	public Vector getWellFlows(int n)
	{
		return ((WellData)d_wells.elementAt(n)).d_flow;
	}

	public Vector getWellEnthalpies(int n)
	{
		return ((WellData)d_wells.elementAt(n)).d_enthalpy;
	}

	public Vector getTimes()
	{
		return d_times;
	}

	private void showMessage(String msg)
	{
		JOptionPane.showMessageDialog(null, msg, "Message",
			JOptionPane.INFORMATION_MESSAGE);
	}

	private class WellData 
	{
		public String d_name;
		public String d_type;
		public Vector d_flow;
		public Vector d_enthalpy;

		public WellData()
		{
			d_flow = new Vector();
			d_enthalpy = new Vector();
		}

	}
}
