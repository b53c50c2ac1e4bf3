package obvalio.results;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Results holding flux vectors: each flux variable takes three consecutive variables, its x, y
 * and z components.
 */
public interface IFluxData3D extends Data3D {
	/** The x-component variable index of each flux. */
	int[] getFluxVarIndices();

	/** The cell's vector of the flux whose component var is (any of its three indices). */
	Vector3d getFluxVector(int cell, int timestep, int var);

	boolean hasConnectionFluxVectors();

	int getNumFluxConnections();

	int getFluxConnectionCellA(int flux);

	int getFluxConnectionCellB(int flux);

	Point3d getFluxConnectionPoint(int flux);

	Vector3d getFluxConnectionVector(int flux, int timestep, int var);
}
