package obvalio.results;

import java.util.Map;

/**
 * The results of the cells a line passes through, in order along the line, with their names.
 */
public class LineData extends AbstractData3D {
	private final Data3D d_data;
	private final int[] d_cells;
	private final Map<Integer, String> d_names;

	/** cells: the cell ids along the line; names: each one's name. */
	public LineData(Data3D data, int[] cells, Map<Integer, String> names) {
		d_data = data;
		d_cells = cells;
		d_names = names;
		setMesh(data.getMesh());
	}

	/** Cell id to cell name, for the cells along the line. */
	public Map<Integer, String> getCellNames() {
		return d_names;
	}

	@Override
	public int getNumVariables() {
		return d_data.getNumVariables();
	}

	@Override
	public String varIndexToName(int var) {
		return d_data.varIndexToName(var);
	}

	@Override
	public int varNameToIndex(String name) {
		return d_data.varNameToIndex(name);
	}

	@Override
	public int getNumTimesteps(int var) {
		return d_data.getNumTimesteps(var);
	}

	@Override
	public double[] getTimes(int var) {
		return d_data.getTimes(var);
	}

	@Override
	public int getNumCells(int timestep) {
		return d_cells.length;
	}

	@Override
	public int[] getCellIDs(int timestep) {
		return d_cells.clone();
	}

	@Override
	public double getCellValue(int cell, int timestep, int var) {
		return d_data.getCellValue(cell, timestep, var);
	}

	/** The line's data belongs to its results, which the results view disposes. */
	@Override
	public void dispose() {
	}
}
