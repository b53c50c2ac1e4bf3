/*
 * Joins a scalar Data3D and an IFluxData3D into one variable index space. Indices below the scalar
 * count go to the scalars; the rest go to the flux data, shifted down by that count. Cell ids and
 * counts come from the scalars alone, the mesh from the scalars unless null, and dispose releases
 * both sources.
 */
package obvalio.results;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Cell scalars and flux vectors as one IFluxData3D: the scalar variables first, then the flux
 * components.
 */
public class ScalarFluxData extends AbstractData3D implements IFluxData3D {
	private final Data3D d_scalars;
	private final IFluxData3D d_flux;
	/**
	 * The scalar count, fixed at construction, is the offset of the first flux variable: with 3
	 * scalars, combined var 5 is flux var 2.
	 */
	private final int d_ns;

	public ScalarFluxData(Data3D scalars, IFluxData3D flux) {
		d_scalars = scalars;
		d_flux = flux;
		d_ns = scalars.getNumVariables();
		setMesh(scalars.getMesh() != null ? scalars.getMesh() : flux.getMesh());
	}

	private Data3D of(int var) {
		return var < d_ns ? d_scalars : d_flux;
	}

	/**
	 * With d_ns 3, var 1 stays 1 and var 4 becomes flux var 1.
	 */
	private int local(int var) {
		return var < d_ns ? var : var - d_ns;
	}

	@Override
	public int getNumVariables() {
		return d_ns + d_flux.getNumVariables();
	}

	@Override
	public String varIndexToName(int var) {
		return of(var).varIndexToName(local(var));
	}

	@Override
	public int varNameToIndex(String name) {
		// Scalars are searched first, so a name in both resolves to the scalar variable.
		int i = d_scalars.varNameToIndex(name);
		if (i >= 0) return i;
		i = d_flux.varNameToIndex(name);
		return i < 0 ? -1 : d_ns + i;
	}

	@Override
	public int getNumTimesteps(int var) {
		return of(var).getNumTimesteps(local(var));
	}

	@Override
	public double[] getTimes(int var) {
		return of(var).getTimes(local(var));
	}

	@Override
	public int getNumCells(int timestep) {
		// Every variable, flux ones included, reports the scalars' cells.
		return d_scalars.getNumCells(timestep);
	}

	@Override
	public int[] getCellIDs(int timestep) {
		return d_scalars.getCellIDs(timestep);
	}

	@Override
	public int[] getMappedCellIDs(int var) {
		// Checked against the combined count, so an index past the flux variables throws here.
		checkVar(var);
		return of(var).getMappedCellIDs(local(var));
	}

	@Override
	public double getCellValue(int cell, int timestep, int var) {
		return of(var).getCellValue(cell, timestep, local(var));
	}

	@Override
	public int[] getFluxVarIndices() {
		int[] ix = d_flux.getFluxVarIndices().clone();
		// Shifts into the combined space: flux index 0 with 3 scalars becomes 3.
		for (int i = 0; i < ix.length; i++) ix[i] += d_ns;
		return ix;
	}

	@Override
	public Vector3d getFluxVector(int cell, int timestep, int var) {
		// var is a combined index; subtracting d_ns gives the flux source's index.
		return d_flux.getFluxVector(cell, timestep, var - d_ns);
	}

	@Override
	public boolean hasConnectionFluxVectors() {
		return d_flux.hasConnectionFluxVectors();
	}

	@Override
	public int getNumFluxConnections() {
		return d_flux.getNumFluxConnections();
	}

	@Override
	public int getFluxConnectionCellA(int flux) {
		return d_flux.getFluxConnectionCellA(flux);
	}

	@Override
	public int getFluxConnectionCellB(int flux) {
		return d_flux.getFluxConnectionCellB(flux);
	}

	@Override
	public Point3d getFluxConnectionPoint(int flux) {
		return d_flux.getFluxConnectionPoint(flux);
	}

	@Override
	public Vector3d getFluxConnectionVector(int flux, int timestep, int var) {
		return d_flux.getFluxConnectionVector(flux, timestep, var - d_ns);
	}

	@Override
	public void dispose() {
		d_scalars.dispose();
		d_flux.dispose();
	}
}
