package obvalio.results;

import obvalio.mesh.IMesh;
import obvalio.unitsystem.UnitInfo;

/**
 * Simulation results: values per cell, timestep and variable. Variables and timesteps are
 * 0-based indices; cells are ids (mesh cell ids where the data has a mesh).
 */
public interface Data3D {
	/** The mesh the cell ids refer to, or null. */
	IMesh getMesh();

	boolean isEmpty();

	int getNumVariables();

	String varIndexToName(int var);

	/** -1 if no variable has that name. */
	int varNameToIndex(String name);

	int getNumTimesteps(int var);

	/** The times of variable var; a copy the caller may change. */
	double[] getTimes(int var);

	int getNumCells(int timestep);

	/** The ids of the cells that hold values at the timestep. */
	int[] getCellIDs(int timestep);

	/**
	 * The cell id of each of variable var's records in the order the source holds them: entry k
	 * is the id under which record k's values are stored. var must be a variable of this data.
	 */
	int[] getMappedCellIDs(int var);

	/** NaN where the cell holds no value. */
	double getCellValue(int cell, int timestep, int var);

	/** The cell's values at every timestep. */
	double[] getCellHistory(int cell, int var);

	/** The unit of variable var, or null if not known. */
	UnitInfo getUnitInfo(int var);

	void dispose();
}
