package obvalio.mesh;

import javax.vecmath.Point3d;

/**
 * A mesh of cells with ids 0 to getCellCount() - 1.
 */
public interface IMesh {
	int getCellCount();

	ICell getCell(int id);

	int getId(ICell cell);

	Iterable<ICell> getCells();

	Iterable<IConnection> getConnections(IConnectionFilter filter);

	Point3d getVert(int id);

	/** The cell counts along x, y and z. */
	int getNx();

	int getNy();

	int getNz();

	/** Turns cell ids into element names. */
	ElemEncoder getEncoder();
}
