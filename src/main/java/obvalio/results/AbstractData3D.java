package obvalio.results;

import obvalio.mesh.IMesh;
import obvalio.unitsystem.UnitInfo;

/**
 * A Data3D with a mesh and the members that follow from the others.
 */
public abstract class AbstractData3D implements Data3D {
	private IMesh d_mesh;

	@Override
	public IMesh getMesh() {
		return d_mesh;
	}

	public void setMesh(IMesh mesh) {
		d_mesh = mesh;
	}

	@Override
	public boolean isEmpty() {
		return getNumVariables() == 0 || getNumTimesteps(0) == 0;
	}

	@Override
	public double[] getCellHistory(int cell, int var) {
		double[] h = new double[getNumTimesteps(var)];
		for (int i = 0; i < h.length; i++) h[i] = getCellValue(cell, i, var);
		return h;
	}

	/** Records are the cells of the first timestep unless a subclass knows better. */
	@Override
	public int[] getMappedCellIDs(int var) {
		checkVar(var);
		return getCellIDs(0);
	}

	@Override
	public UnitInfo getUnitInfo(int var) {
		return null;
	}

	protected void checkVar(int var) {
		if (var < 0 || var >= getNumVariables())
			throw new IndexOutOfBoundsException("variable " + var + " of " + getNumVariables());
	}

	/** The index of name in names, or -1. */
	protected static int find(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) return i;
		}
		return -1;
	}
}
