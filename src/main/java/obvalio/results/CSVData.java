package obvalio.results;

import java.util.Arrays;

/**
 * Values read from a TOUGH CSV file: each row is stored under one id.
 */
class CSVData extends AbstractData3D {
	private final String[] d_names;
	private final double[] d_times;
	/** By timestep, variable, row. */
	private double[][][] d_vals;
	/** The id of each row, and the row of each id (-1 for none). */
	private final int[] d_ids;
	private final int[] d_rowOf;

	CSVData(String[] names, double[] times, double[][][] vals, int[] ids) {
		d_names = names;
		d_times = times;
		d_vals = vals;
		d_ids = ids;
		d_rowOf = new int[Arrays.stream(ids).max().orElse(-1) + 1];
		Arrays.fill(d_rowOf, -1);
		for (int k = 0; k < ids.length; k++) d_rowOf[ids[k]] = k;
	}

	@Override
	public int getNumVariables() {
		return d_names.length;
	}

	@Override
	public String varIndexToName(int var) {
		return d_names[var];
	}

	@Override
	public int varNameToIndex(String name) {
		return find(d_names, name);
	}

	@Override
	public int getNumTimesteps(int var) {
		return d_times.length;
	}

	@Override
	public double[] getTimes(int var) {
		return d_times.clone();
	}

	@Override
	public int getNumCells(int timestep) {
		return d_ids.length;
	}

	@Override
	public int[] getCellIDs(int timestep) {
		return d_ids.clone();
	}

	/** Row k of the file is stored under id k of the result. */
	@Override
	public int[] getMappedCellIDs(int var) {
		checkVar(var);
		return d_ids.clone();
	}

	@Override
	public double getCellValue(int cell, int timestep, int var) {
		int row = cell >= 0 && cell < d_rowOf.length ? d_rowOf[cell] : -1;
		return row < 0 ? Double.NaN : d_vals[timestep][var][row];
	}

	@Override
	public void dispose() {
		d_vals = new double[0][][];
	}
}
